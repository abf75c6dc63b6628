/*
 * Holds the markup of one drawing revision as a list of layers of marks, loaded as a JSON item
 * from the URL that getURI builds. New marks go to a layer named Personal, which is created on
 * demand, and promoteMark moves a mark into the public layer. getMarks, getAttachments and
 * getBounds walk every layer to gather their results. Callers get the live layer list through
 * getLayers, so their changes show up here.
 */
package com.norlalor.mobilelibrary.core.data;

import android.graphics.RectF;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.util.markup.GenericMark;

import java.net.URLEncoder;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class MarkupData extends GenericJSONItem {

    public static String DRAWING_HOLDER = "DrawingRevision";

    @JsonProperty("url")
    private String url;
    @JsonProperty("layers")
    private ArrayList<MarkupLayer> layers = new ArrayList<MarkupLayer>();
    @JsonProperty("isNew")
    private boolean aNew;
    @JsonProperty("id")
    private int id;
    private String revisionId;
    private String baseURL;
    /**
     * getBounds reuses this rectangle, so a rectangle a caller got earlier is overwritten by the
     * next call.
     */
    private RectF bounds;

    public MarkupData() {

    }

    /**
     * Copies url and id and clones each layer into a new list; revisionId, baseURL, aNew and
     * bounds keep their defaults in the copy.
     */
    public MarkupData(MarkupData markupData) {
        this.url = markupData.url;
        this.layers = new ArrayList<MarkupLayer>(markupData.layers.size());
        for (MarkupLayer layer : markupData.layers) {
            this.layers.add(layer.clone());
        }

        this.id = markupData.id;
    }

    public MarkupData(String baseURL, String revisionId) {
        this.revisionId = revisionId;
        this.baseURL = baseURL;
    }

    @Override
    protected long getInvalidationTime() {
        return 0;
    }

    @Override
    public String getURI(Bundle config) {
        // baseURL is joined as is, so it needs a trailing separator, and config must hold a
        // projectId string. For example, base "b/", project "7" and revision "42" give
        // b/get_markup_data?project_id=7&markup_holder_type=DrawingRevision&markup_holder_id=42.
        return baseURL + "get_markup_data?" +
                "project_id=" + URLEncoder.encode(config.getString("projectId")) +
                "&markup_holder_type=" + URLEncoder.encode(DRAWING_HOLDER) +
                "&markup_holder_id=" + URLEncoder.encode(getRevisionId());
    }


    /**
     * Matches the layer by the exact name Personal, not by isPublic. If several match, the last
     * one wins; if none match, a new personal layer is appended so the mark always lands in a
     * layer.
     */
    public void addPersonalMark(GenericMark mark) {
        MarkupLayer personal = null;
        for (MarkupLayer layer : layers) {
            if (layer.getName() != null && layer.getName().equals("Personal")) {
                personal = layer;
            }
        }
        if (personal == null) {
            personal = new MarkupLayer();
            personal.makePersonalLayer();
            layers.add(personal);
        }
        personal.addMark(mark);
    }


    public Collection<? extends GenericMark> getMarks() {
        if (layers == null) return null;
        ArrayList<GenericMark> marks = new ArrayList<GenericMark>();
        for (MarkupLayer layer : layers) {
            // Inserting at index 0 puts later layers' marks first: layers [a1, a2] then [b1] give
            // [b1, a1, a2].
            marks.addAll(0, layer.getMarks());
        }
        return marks;
    }

    /**
     * Removes the mark from every layer that holds it, not just the first.
     */
    public void delete(GenericMark me) {
        for (MarkupLayer layer : layers) {
            if (layer.containsMark(me)) {
                layer.deleteMark(me);
            }
        }
    }

    /**
     * Chooses the last layer whose isPublic is false, by flag and not by name, so it may differ
     * from the layer addPersonalMark fills; returns null if there is none.
     */
    public MarkupLayer getPersonalLayer() {
        MarkupLayer toReturn = null;
        for (MarkupLayer layer : layers) {
            if (!layer.isPublic()) {
                toReturn = layer;
            }
        }
        return toReturn;
    }

    public MarkupLayer getPublishedLayer() {
        MarkupLayer toReturn = null;
        for (MarkupLayer layer : layers) {
            if (layer.isPublic()) {
                toReturn = layer;
            }
        }
        return toReturn;
    }

    /**
     * Does nothing when there is no public layer. The mark leaves the layer that holds it (the
     * personal layer, unless every layer is public) and joins the public layer.
     */
    public void promoteMark(GenericMark mark) {
        MarkupLayer publicLayer = getPublishedLayer();
        if (publicLayer != null) {
            delete(mark);
            publicLayer.addMark(mark);
        }
    }

    public ArrayList<MarkupLayer> getLayers() {
        return layers;
    }

    public AbstractCollection<MarkupAttachment> getAttachments() {
        ArrayList<MarkupAttachment> attachments = new ArrayList<MarkupAttachment>();
        for (MarkupLayer layer : getLayers()) {
            attachments.addAll(layer.getAttachments());
        }
        return attachments;
    }

    public void addLayer(MarkupLayer layer) {
        layers.add(layer);
    }

    /**
     * Returns the first layer whose containsMark accepts the mark, or null.
     */
    public MarkupLayer getLayerFor(GenericMark mark) {
        for (MarkupLayer layer : layers) {
            if (layer.containsMark(mark)) {
                return layer;
            }
        }
        return null;
    }

    @Override
    public String getId() {
        return id + "";
    }

    public String getRevisionId() {
        return revisionId;
    }

    @Override
    public void setId(String id) {
        // Throws NumberFormatException on null or non-numeric text.
        this.id = Integer.valueOf(id);
    }

    @Override
    public MarkupData clone() {
        return new MarkupData(this);
    }


    /**
     * Returns the layer's live list, or a new empty list when there is no personal layer.
     */
    public Collection<? extends GenericMark> getPersonalMarks() {
        MarkupLayer layer = getPersonalLayer();
        return layer != null ? layer.getMarks() : new ArrayList<>();
    }

    public void setNew(boolean aNew) {

        this.aNew = aNew;
    }

    public boolean isNew() {
        return aNew;
    }

    public RectF getBounds() {
        if (bounds == null) {
            bounds = new RectF();
        }
        // The rectangle is reset before the loop. RectF.union takes the first non-empty rectangle
        // whole and widens from there, so with no marks the result stays all zeros.
        bounds.setEmpty();
        for (GenericMark mark : getMarks()) {
            bounds.union(mark.getBounds());
        }
        return bounds;
    }


}
