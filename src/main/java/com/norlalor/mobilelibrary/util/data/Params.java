/*
 * Keeps parameters as an ordered list of Param, in which a key may appear more than once. get
 * returns the value of the first entry with the key, remove drops every entry with it, and
 * getAsHash flattens the string and list entries into a map.
 */
package com.norlalor.mobilelibrary.util.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class Params extends LinkedList<Param> implements Serializable{
    public Params(){

    }

    /**
     * Shallow copy: the new list shares the same Param objects.
     */
    public Params(Params data){
        super.addAll(data);
    }

    public void put(String key, String value){
        super.add(new Param(key, value));
    }

    /**
     * Returns null when the key is missing, or when the first entry with that key holds a map or
     * list instead of a string.
     */
    public String get(String key){
        if(key != null){
            for(Iterator<Param> iter = iterator(); iter.hasNext();){
                Param p = iter.next();

                if(p.getKey() != null){

                    if(p.getKey().equals(key)){
                        return p.getValue();
                    }
                }
            }
        }

        return null;
    }


    public void remove(String key){

        // Iterates a copy so that removing from this list cannot break the iterator; remove(p)
        // drops the first entry equal to p.
        Params params_copy = new Params(this);

        for(Iterator<Param> iter = params_copy.iterator(); iter.hasNext();){
            Param p = iter.next();
            if(p.getKey().equals(key)){
                remove(p);
            }
        }
    }

    public boolean contains(String key){

        Params params_copy = new Params(this);

        for(Iterator<Param> iter = params_copy.iterator(); iter.hasNext();){
            Param p = iter.next();
            if(p.getKey().equals(key)){
                return true;
            }
        }

        return false;
    }

    public void putHash(String key, HashMap<String, Serializable> value){
        super.add(new Param(key,value));
    }

    public void putArray(String key, ArrayList<String> values){
        super.add(new Param(key, values));
    }

    /**
     * Map-valued entries are skipped, and for a repeated key the later entry overwrites the
     * earlier one.
     */
    public HashMap<String, Serializable> getAsHash(){
        HashMap<String, Serializable> attribute_params = new HashMap<String, Serializable>();
        for(Iterator<Param> iter = iterator(); iter.hasNext();){
            Param p = iter.next();
            if(p.getValue() != null){
                attribute_params.put(p.getKey(), p.getValue());
            }
            else if(p.getArrayValue() != null){
                attribute_params.put(p.getKey(), p.getArrayValue());
            }
        }
        return attribute_params;
    }
}
