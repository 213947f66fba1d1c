/*
 * Builds the GET requests for the member's organizations and for the current organization.
 * getOrganizations is the only one built on baseUrl(). Every other URL extends organizationUrl(),
 * so each answer follows whichever organization that URL names at call time. Single objects go
 * through apiRequest and lists through apiCollectionRequest, each with true as its flag.
 */
package com.veltedor.MyAppAPI.Services;

import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.Department;
import com.veltedor.MyAppAPI.Models.Link;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.Product;
import com.veltedor.MyAppAPI.Models.SponsorCategory;

/**
 * The member's organizations, and the current one (LocalCacheManager.getOrganizationId()) with
 * its product, images, sponsors, directory, departments, links and news feed.
 */
public class OrganizationService {

    public static void getOrganizations(ApiServiceCollectionCallback<Organization> callback) {
        // The one list not tied to a current organization, since its URL starts at baseUrl().
        ApiService.apiCollectionRequest(ApiConstants.Services.baseUrl() + "/organizations", HttpRequestType.GET, true, callback);
    }

    public static void getOrganization(ApiServiceCallback<Organization> callback) {
        // The organization that all the URLs below extend.
        ApiService.apiRequest(ApiConstants.Services.organizationUrl(), HttpRequestType.GET, true, callback);
    }

    public static void getProduct(ApiServiceCallback<Product> callback) {
        ApiService.apiRequest(ApiConstants.Services.organizationUrl() + "/product", HttpRequestType.GET, true, callback);
    }

    /**
     * Answers {"Photo", "Logo", "WelcomeImage"}, each an ImageAsset object.
     */
    public static void getOrganizationImages(ApiServiceCallback<GenericJsonSerializableObject> callback) {
        // No model here: the caller reads the three keys from jsonObject itself.
        ApiService.apiRequest(ApiConstants.Services.organizationUrl() + "/images", HttpRequestType.GET, true, callback);
    }

    public static void getSponsorCategories(ApiServiceCollectionCallback<SponsorCategory> callback) {
        // A list answer, so each element is parsed as a SponsorCategory.
        ApiService.apiCollectionRequest(ApiConstants.Services.organizationUrl() + "/sponsorcategories", HttpRequestType.GET, true, callback);
    }

    /**
     * The members shown in the organization's directory.
     */
    public static void getMembers(ApiServiceCollectionCallback<Member> callback) {
        ApiService.apiCollectionRequest(ApiConstants.Services.organizationUrl() + "/members", HttpRequestType.GET, true, callback);
    }

    public static void getDepartments(ApiServiceCollectionCallback<Department> callback) {
        // Departments and links below follow the same pattern: one organization URL, one list
        // model.
        ApiService.apiCollectionRequest(ApiConstants.Services.organizationUrl() + "/departments", HttpRequestType.GET, true, callback);
    }

    public static void getLinks(ApiServiceCollectionCallback<Link> callback) {
        ApiService.apiCollectionRequest(ApiConstants.Services.organizationUrl() + "/links", HttpRequestType.GET, true, callback);
    }

    /**
     * One page of the news feed, newest first; page numbers start at 0.
     */
    public static void getNewsFeed(int page, int pageSize, ApiServiceCollectionCallback<NewsEvent> callback) {
        // page and pageSize go into the query unchecked; with pages starting at 0, page 2 and
        // pageSize 20 ask for items 40 to 59.
        ApiService.apiCollectionRequest(ApiConstants.Services.organizationUrl() + "/news?page=" + page + "&pageSize=" + pageSize, HttpRequestType.GET, true, callback);
    }
}
