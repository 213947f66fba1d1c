package com.veltedor.MyAppAPI.Managers;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Industry;
import com.veltedor.MyAppAPI.Services.IndustriesService;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The industries manager manages industries.
 */
public class IndustriesManager {

    /**
     * The list of industries to cache locally.
     */
    private static List<Industry> industries = new ArrayList<>();

    /**
     * Get the industries list
     *
     * @param callback The callback containing the list of industries
     */
    public static void getIndustries(final ApiServiceCollectionCallback<Industry> callback){
        // If industries exist in memory, use those.
        if (IndustriesManager.industries.size() > 0){
            // The cache counts as loaded only when non-empty, so an empty service result is
            // fetched again next time.
            callback.result(IndustriesManager.industries, null);
            return;
        }

        // Retrieve the list from the service.
        IndustriesService.getIndustries(new ApiServiceCollectionCallback<Industry>() {
            @Override
            public void result(List<Industry> object, ApiServiceErrorInfo errorInfo) {
                // Whatever the service returns replaces the cache; a failed fetch leaves it empty,
                // so the next call fetches again. The error info is passed on.
                IndustriesManager.industries = (object != null) ? object : new ArrayList<Industry>();
                callback.result(IndustriesManager.industries, errorInfo);
            }
        });
    }

    /**
     * Get the industries associated with a list of industryIds
     *
     * @param industryIds A list of the IDs of the industries needed
     * @return The list of industries
     */
    public static List<Industry> getIndustriesForIds(final List<Integer> industryIds) {
        // A null id list gives an empty result, not null.
        if (industryIds == null) return new ArrayList<>();
        else return CollectionUtilities.where(industries, new CollectionUtilities.Predicate<Industry>() {
            @Override
            public boolean evaluate(Industry object) {
                // object.id is boxed to Integer so that contains compares by value.
                return industryIds.contains(object.id);
            }
        });
    }
}
