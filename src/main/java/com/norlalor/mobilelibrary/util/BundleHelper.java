/*
 * Holds the preference keys for stored user and project values, plus Jackson JSON helpers.
 * getJSONInstance builds the mapper configuration that every write and read helper here uses.
 * writeValueAsJSON turns an object into text; the readValue overloads parse text into a class, a
 * TypeReference or a CollectionType, the last built through getTypeFactory. The read helpers print
 * any caught failure and return null, and the write helper returns "ERR" instead of throwing.
 * recoverFieldOrThrow looks up a declared field by reflection and fails with an unchecked
 * exception when the field is absent.
 */
package com.norlalor.mobilelibrary.util;

import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.annotation.IncompleteAnnotationException;
import java.lang.reflect.Field;

/*
A helper class for JSON serialization and stored value keys.
 */
public class BundleHelper {

    /*
    Keys for stored user and project values
     */
    public final static String USER_NAME_KEY = "userName";
    public final static String USER_EMAIL_KEY = "userEmail";
    public final static String PROJECT_NAME_KEY = "projectName";
    public final static String PROJECT_ID_KEY = "projectId";
    public final static String USER_AUTH_TOKEN = "authToken";

    public final static long DEFAULT_INVALIDATION_TIME = CalendarHelper.days(1) / 2L; //half a day

    /**
     * Lowercases only the first character: "UserName" gives "userName". An empty string throws
     * StringIndexOutOfBoundsException from substring(0, 1).
     */
    public static String getName(String string) {
        return string.substring(0, 1).toLowerCase() + string.substring(1);
    }

    /**
     * Builds a new mapper on each call. With creator, getter and setter auto-detection turned off,
     * properties come from field detection and explicit annotations.
     */
    public static ObjectMapper getJSONInstance() {
        ObjectMapper jsi = new ObjectMapper();

        jsi.disable(MapperFeature.AUTO_DETECT_CREATORS);
        jsi.disable(MapperFeature.AUTO_DETECT_GETTERS);
        jsi.disable(MapperFeature.AUTO_DETECT_SETTERS);

        // Unknown keys in incoming JSON are skipped rather than failing the read.
        jsi.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        // Fields that are null are left out of the JSON output.
        jsi.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // An object with no serializable properties is written as {} rather than failing.
        jsi.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

        return jsi;
    }

    public static String writeValueAsJSON(Object object) {
        // Only logs a warning under an empty tag; serialization still runs on the UI thread.
        final boolean onMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (onMainThread) Log.w("", "Performing json serialization on main UI thread");
        String result = null;
        try {
            result = getJSONInstance().writeValueAsString(object);
        } catch (JsonProcessingException | NullPointerException e) {
            // A failure returns the literal text ERR, so callers must compare against it to detect
            // an error.
            result = "ERR";
        }

        return result;
    }

    /**
     * Each caught failure is printed and the method returns null, so a null result covers both a
     * failed parse and JSON null. Only this overload also catches IncompleteAnnotationException.
     */
    public static <Type> Type readValue(String string, Class<Type> type) {
        Type result = null;
        try {
            result = BundleHelper.getJSONInstance().readValue(string, type);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException n) {
            n.printStackTrace();
        } catch (IncompleteAnnotationException a) {
            a.printStackTrace();
        }
        return result;
    }

    /**
     * Same pattern as the class-based overload, for generic targets given by a TypeReference.
     */
    public static Object readValue(String string, TypeReference type) {
        Object result = null;
        try {
            result = BundleHelper.getJSONInstance().readValue(string, type);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
        return result;
    }

    /**
     * Same pattern for collection targets, such as a CollectionType built from getTypeFactory.
     */
    public static Object readValue(String string, CollectionType type) {
        Object result = null;
        try {
            result = BundleHelper.getJSONInstance().readValue(string, type);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
        return result;
    }

    /**
     * Comes from a freshly configured mapper, and is used to build the CollectionType values that
     * the overload above accepts.
     */
    public static TypeFactory getTypeFactory() {
        return BundleHelper.getJSONInstance().getTypeFactory();
    }

	    /*
		Field recoveryHelper
        Is meant to simplify recovering fields using reflection if they're (presumably) known to exist.
        Otherwise, it'll throw a safe RuntimeException.
		 */

    public static Field recoverFieldOrThrow(Class clss, String fieldName) {
        // getDeclaredField sees only fields declared on clss itself, not inherited ones. A missing
        // field becomes a RuntimeException that does not carry the original exception, and the
        // returned Field is not made accessible.
        Field result = null;
        try {
            result = clss.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Recover field or throw called for nonexistent field");
        }
        return result;
    }

}
