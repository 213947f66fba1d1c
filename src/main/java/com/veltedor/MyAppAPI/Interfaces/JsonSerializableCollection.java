package com.veltedor.MyAppAPI.Interfaces;

import com.google.gson.JsonArray;

import java.util.List;

/**
 * A model whose JSON arrays are read into lists of it. A null array gives an empty list.
 */
public interface JsonSerializableCollection<T> {
    List<T> deserializeCollection(JsonArray jsonArray);
}
