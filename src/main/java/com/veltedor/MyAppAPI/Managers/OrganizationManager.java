/*
 * Keeps an in-memory cache of one organization, its member list and its product in static fields
 * shared by every caller, and fills that cache from OrganizationService callbacks. getOrganization
 * or setOrganization must set the organization first, since the image and sponsor methods read and
 * enrich that same object in place and dereference it without a null check. getMembers follows the
 * same cache-then-web pattern as getOrganization. getOrganizations and getDepartments pass
 * callbacks straight to the service and cache nothing.
 */
package com.veltedor.MyAppAPI.Managers;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Department;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.Product;
import com.veltedor.MyAppAPI.Models.SponsorCategory;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Services.OrganizationService;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

public class OrganizationManager {
    /**
     * Replaced by a successful getOrganization or by setOrganization; getOrganizationImages and
     * getOrganizationSponsors write into this object rather than replacing it.
     */
    private static Organization organization;
    /**
     * Null until a getMembers web fetch returns a non-null list.
     */
    private static List<Member> members;
    /**
     * Written only when a getOrganization call with includeProduct gets a product back without
     * error.
     */
    public static Product product;

    /**
     * The fetched list does not touch the cached organization.
     */
    public static void getOrganizations(ApiServiceCollectionCallback<Organization> callback) {
        OrganizationService.getOrganizations(callback);
    }
    /**
     * fromCache gets the cached organization at once, which is null before the first successful
     * fetch; fromWeb gets the network result later, and a null fromWeb makes this a cache-only
     * read.
     */
    public static void getOrganization(final boolean includeProduct, ApiServiceCallback<Organization> fromCache, final ApiServiceCallback<Organization> fromWeb) {
        if (fromCache != null) {
            fromCache.result(organization, null);
        }
        if (fromWeb == null) {
            return;
        }
        OrganizationService.getOrganization(new ApiServiceCallback<Organization>() {
            @Override
            public void result(final Organization organization, ApiServiceErrorInfo error) {
                if (error != null) {
                    fromWeb.result(null, error);
                } else {
                    // The callback parameter shadows the field, hence the qualified name; the
                    // cache is set before any product request, so it holds the new organization
                    // even if that request fails.
                    OrganizationManager.organization = organization;
                    if (includeProduct == false) {
                        fromWeb.result(organization, null);
                    } else {
                        // With includeProduct, fromWeb is called only after the product request
                        // returns, with its error; a failed request leaves the cached product.
                        OrganizationService.getProduct(new ApiServiceCallback<Product>() {
                            @Override
                            public void result(Product product, ApiServiceErrorInfo error) {
                                if (error == null) OrganizationManager.product = product;
                                // Here organization is the final callback parameter, not the
                                // field, so fromWeb gets the object from this response.
                                fromWeb.result(organization, error);
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * A non-null photo is the only marker checked; logo and welcomeImage are assumed loaded with
     * it.
     */
    public static void getOrganizationImages(final ApiServiceCallback<Organization> callback) {
        if (organization.photo != null) {
            callback.result(organization, null); // Already retrieved it all once
            return;
        }
        OrganizationService.getOrganizationImages(new ApiServiceCallback<GenericJsonSerializableObject>() {
            @Override
            public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo error) {
                // A null result with no error reaches the callback as (null, null).
                if ((result == null) || (error != null)) {
                    callback.result(null, error); // Propagate error up the chain...
                } else {
                    JsonParseHelper parsed = new JsonParseHelper(result.jsonObject);
                    // The assets go onto the cached object itself, so anything holding that
                    // reference sees them.
                    organization.photo = ImageAsset.getImageAsset(parsed.getAsJsonObject("Photo"));
                    organization.logo = ImageAsset.getImageAsset(parsed.getAsJsonObject("Logo"));
                    organization.welcomeImage = ImageAsset.getImageAsset(parsed.getAsJsonObject("WelcomeImage"));
                    callback.result(organization, null);
                }
            }
        });
    }
    public static void getOrganizationSponsors(final ApiServiceCallback<Organization> callback) {
        // A non-empty list is the cache marker, so an empty list from the server means the next
        // call fetches again; sponsorCategories must not be null here.
        if (organization.sponsorCategories.size() > 0) {
            callback.result(organization, null); // Already retrieved it all once
            return;
        }
        OrganizationService.getSponsorCategories(new ApiServiceCollectionCallback<SponsorCategory>() {
            @Override
            public void result(List<SponsorCategory> categories, ApiServiceErrorInfo error) {
                if (categories != null) {
                    organization.sponsorCategories = categories;
                }
                // Unlike the image path, the organization is passed even when error is set, with
                // whatever categories it already had.
                callback.result(organization, error);
            }
        });
    }
    /**
     * Later image and sponsor calls check their markers on this new object.
     */
    public static void setOrganization(Organization newOrganization) {
        organization = newOrganization;
    }
    public static void getMembers(ApiServiceCollectionCallback<Member> fromCache, final ApiServiceCollectionCallback<Member> fromWeb) {
        if (fromCache != null) {
            fromCache.result(members, null);
        }
        if (fromWeb == null) {
            return;
        }
        OrganizationService.getMembers(new ApiServiceCollectionCallback<Member>() {
            @Override
            public void result(List<Member> results, ApiServiceErrorInfo error) {
                // A null result does not clear the cached list, but fromWeb still gets the null
                // with the error.
                if (results != null) {
                    members = results;
                }
                fromWeb.result(results, error);
            }
        });
    }
    public static void getDepartments(final ApiServiceCollectionCallback<Department> callback) {
        OrganizationService.getDepartments(callback);
    }
}
