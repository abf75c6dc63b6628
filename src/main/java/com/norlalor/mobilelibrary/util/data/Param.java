/*
 * Holds one named parameter whose value is a single string, a map of serializable values or a list
 * of strings; each constructor fills one of these and leaves the others null. requiresJSON is true
 * for the map and list kinds. toString, addToJsonObject and getJSON convert these kinds into
 * org.json values: Integer values stay numbers, and any Collection becomes a JSONArray.
 */
package com.norlalor.mobilelibrary.util.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Param implements Serializable{
    private final String key;
    private final String value;
    private final HashMap<String, Serializable> hashValue;
    private final ArrayList<String> arrayValue;

    public Param(String key, String value){
        this.key = key;
        this.value = value;
        this.hashValue = null;
        this.arrayValue = null;
    }

    public Param(String key, HashMap<String, Serializable> value){
        this.key = key;
        this.value = null;
        this.hashValue = value;
        this.arrayValue = null;
    }

    public Param(String key, ArrayList<String> values){
        this.key = key;
        this.value = null;
        this.hashValue = null;
        this.arrayValue = values;
    }

    /**
     * A Param built with a null string value still reports false here.
     */
    public boolean requiresJSON(){
        return hashValue != null || arrayValue != null;
    }

    public String getValue(){

        return value;
    }

    public String getKey(){
        return key;
    }

    @Override
    public String toString(){

        if(requiresJSON()){
            try{
                // Only the map and list kinds reach getJSON here; a plain value prints as
                // {key:value}.
                return getJSON().toString();
            }catch (JSONException e){
                return "JSON Exception";
            }
        }

        return "{" + key + ":" + value + "}";
    }

    /**
     * Adds this parameter to an existing object under key: a string as is, a list as a JSONArray,
     * and a map as a nested object.
     */
    public void addToJsonObject(JSONObject new_object) throws JSONException{
        if(hashValue == null){
            if(value != null){
                new_object.put(key, value);
            }
            else{
                // With neither a string nor a list, null is passed, and org.json's put with a null
                // value removes the key instead of storing it.
                new_object.put(key, arrayValue != null ? new JSONArray(arrayValue) : null);
            }
        }
        else{
            JSONObject nested_object = new JSONObject();
            for(Iterator<String> iter = hashValue.keySet().iterator(); iter.hasNext();){
                String local_key = iter.next();
                Serializable local_value = hashValue.get(local_key);

                // An Integer is stored as a number and a Collection as a JSONArray; any other
                // value goes in as the object itself.
                if(local_value instanceof Integer){
                    nested_object.put(local_key, (Integer) local_value);
                }
                else if(local_value instanceof Collection<?>){
                    @SuppressWarnings("unchecked")
                    Collection<Object> collection_value = (Collection<Object>) local_value;
                    nested_object.put(local_key, new JSONArray(collection_value));
                }
                else{
                    nested_object.put(local_key, local_value);
                }
            }
            new_object.put(key, nested_object);
        }
    }

    /**
     * Unlike addToJsonObject, a map's entries go directly into the returned object, not nested
     * under key. Otherwise key maps to the list, or to null for a plain string, which leaves the
     * object without that key.
     */
    public JSONObject getJSON() throws JSONException{
        JSONObject object = new JSONObject();
        if(hashValue != null){
            for(Iterator<String> iter = hashValue.keySet().iterator(); iter.hasNext();){
                String local_key = iter.next();
                Serializable local_value = hashValue.get(local_key);

                if(local_value instanceof Integer){
                    object.put(local_key, (Integer) local_value);
                }
                else if(local_value instanceof Collection<?>){
                    @SuppressWarnings("unchecked")
                    Collection<Object> collection_value = (Collection<Object>) local_value;
                    object.put(local_key, new JSONArray(collection_value));
                }
                else{
                    object.put(local_key, local_value);
                }
            }
        }
        else{
            object.put(key, arrayValue != null ? new JSONArray(arrayValue) : null);
        }

        return object;
    }

    public ArrayList<String> getArrayValue(){

        return arrayValue;
    }
}
