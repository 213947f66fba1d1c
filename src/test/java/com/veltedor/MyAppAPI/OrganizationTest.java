package com.veltedor.MyAppAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Department;
import com.veltedor.MyAppAPI.Models.Link;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.SponsorCategory;
import com.veltedor.MyAppAPI.Services.OrganizationService;
import com.veltedor.ServerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrganizationTest extends ServerTestBase {

    @Test
    public void organizationsAreTheMembersOwn() {
        login("alex.morgan@company.example", "Harbor#2024", 0);

        final Answer<List<Organization>> answer = new Answer<>();
        OrganizationManager.getOrganizations(new ApiServiceCollectionCallback<Organization>() {
            public void result(List<Organization> list, ApiServiceErrorInfo error) { answer.set(list, error); }
        });
        answer.await();

        assertEquals(2, answer.result.size());
        assertEquals("Northside Rowing Club", answer.result.get(1).name);
    }

    /** The More screen's path: organization with product, then its sponsors, then its links. */
    @Test
    public void organizationWithProductSponsorsAndLinks() {
        login("alex.morgan@company.example", "Harbor#2024", 1);

        final Answer<Organization> organization = new Answer<>();
        OrganizationManager.getOrganization(true, null, new ApiServiceCallback<Organization>() {
            public void result(Organization result, ApiServiceErrorInfo error) { organization.set(result, error); }
        });
        organization.await();
        assertEquals("Harbor City Business Chamber", organization.result.name);
        assertEquals(7, OrganizationManager.product.featureFlags);

        final Answer<Organization> sponsors = new Answer<>();
        OrganizationManager.getOrganizationSponsors(new ApiServiceCallback<Organization>() {
            public void result(Organization result, ApiServiceErrorInfo error) { sponsors.set(result, error); }
        });
        sponsors.await();
        SponsorCategory gold = sponsors.result.sponsorCategories.get(0);
        assertEquals(2, sponsors.result.sponsorCategories.size());
        assertEquals("Bayline Bank", gold.sponsors.get(0).name);
        assertEquals(4, gold.sponsors.get(0).logo.id);

        final Answer<List<Link>> links = new Answer<>();
        OrganizationService.getLinks(new ApiServiceCollectionCallback<Link>() {
            public void result(List<Link> list, ApiServiceErrorInfo error) { links.set(list, error); }
        });
        links.await();
        assertEquals(3, links.result.size());
        assertEquals(Arrays.asList(2), links.result.get(1).categoryIds);
    }

    @Test
    public void organizationImagesAreLoadedIntoTheOrganization() {
        login("sam.rivera@company.example", "Regatta-55", 0);
        final Answer<Organization> organization = new Answer<>();
        OrganizationManager.getOrganization(false, null, new ApiServiceCallback<Organization>() {
            public void result(Organization result, ApiServiceErrorInfo error) { organization.set(result, error); }
        });
        organization.await();

        final Answer<Organization> answer = new Answer<>();
        OrganizationManager.getOrganizationImages(new ApiServiceCallback<Organization>() {
            public void result(Organization result, ApiServiceErrorInfo error) { answer.set(result, error); }
        });
        answer.await();

        assertEquals(40, answer.result.photo.id);
        assertEquals(41, answer.result.logo.id);
        assertEquals(42, answer.result.welcomeImage.id);
    }

    /** The contacts screen's path: departments and the member directory. */
    @Test
    public void departmentsAndDirectory() {
        login("alex.morgan@company.example", "Harbor#2024", 1);

        final Answer<List<Department>> departments = new Answer<>();
        OrganizationManager.getDepartments(new ApiServiceCollectionCallback<Department>() {
            public void result(List<Department> list, ApiServiceErrorInfo error) { departments.set(list, error); }
        });
        departments.await();
        assertEquals("events@harborcity.example.org", departments.result.get(1).email);

        final Answer<List<Member>> members = new Answer<>();
        OrganizationManager.getMembers(null, new ApiServiceCollectionCallback<Member>() {
            public void result(List<Member> list, ApiServiceErrorInfo error) { members.set(list, error); }
        });
        members.await();
        List<String> names = new ArrayList<>();
        for (Member member : members.result) names.add(member.firstName);
        assertEquals(Arrays.asList("Alex", "Jamie", "Priya"), names);
    }
}
