/*
 * One named layer of marks, together with the user's rights to edit, publish and delete it, read
 * from and written to JSON. getMarks stamps those rights onto every mark before handing out the
 * live list, so a mark picks up a layer's rights each time it is read through that layer. Lookups
 * and removals treat attachments apart from plain marks: an attachment is looked for inside the
 * attachment list of each mark. makePersonalLayer and makePublicLayer apply preset names and
 * rights, and getUploadParams turns a layer into request parameters.
 */
package com.norlalor.mobilelibrary.core.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.data.Param;
import com.norlalor.mobilelibrary.util.data.Params;
import com.norlalor.mobilelibrary.util.markup.GenericMark;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("unused")
public class MarkupLayer extends GenericJSONItem {

    @JsonProperty("name")
    private String name;
    @JsonProperty("public")
    private boolean is_public;
    @JsonProperty("user_id")
    private int user_id;
    @JsonProperty("markup")
    private ArrayList<GenericMark> marks = new ArrayList<GenericMark>();
    @JsonProperty("user_can_delete")
    private boolean user_can_delete;
    @JsonProperty("user_can_publish")
    private boolean user_can_publish;
    @JsonProperty("user_can_edit")
    private boolean user_can_edit;
    @JsonProperty("id")
    private int id;

    public MarkupLayer() {

    }

    public MarkupLayer(MarkupLayer layer) {
        this.name = layer.name;
        this.is_public = layer.is_public;
        this.user_id = layer.user_id;
        // A null source list yields an empty list; otherwise each mark is cloned, so the copy
        // shares no marks with the source.
        this.marks = layer.marks == null ? new ArrayList<>() : new ArrayList<GenericMark>(layer.marks.size());
        if (layer.marks != null) {
            for (GenericMark mark : layer.marks) {
                this.marks.add(mark.clone());
            }
        }

        this.user_can_delete = layer.user_can_delete;
        this.user_can_publish = layer.user_can_publish;
        this.user_can_edit = layer.user_can_edit;

        this.id = layer.id;
    }

    @Override
    protected long getInvalidationTime() {
        return 0;
    }


    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<? extends GenericMark> getMarks() {
        // Runs on every call, so rights changed through setPublish reach the marks the next time
        // they are read.
        for (GenericMark mark : marks) {
            mark.setPublishable(user_can_publish);
            mark.setMutable(user_can_edit);
            mark.setDeletable(user_can_delete);
        }
        return marks;
    }

    public void addMark(GenericMark mark) {
        marks.add(mark);
    }

    public void deleteMark(GenericMark me) {
        if (me instanceof MarkupAttachment) {
            // Removes the attachment from the first mark whose list contains it and stops there,
            // so a duplicate held by a later mark stays.
            for (GenericMark mark : marks) {
                if (mark.getAttachments().contains(me)) {
                    mark.getAttachments().remove(me);
                    return;
                }
            }
        } else {
            // Removes only the first mark equal to the argument.
            marks.remove(me);
        }
    }

    public boolean containsMark(GenericMark me) {
        if (me instanceof MarkupAttachment) {
            for (GenericMark mark : marks) {
                if (mark.getAttachments().contains(me)) {
                    return true;
                }
            }
            return false;
        } else {

            return marks.contains(me);
        }
    }

    /**
     * Sends the whole layer as JSON in the data parameter, plus the holder type and id as given.
     */
    public static Params getUploadParams(MarkupLayer layer, String holder_type, String holder_id) {
        Params p = new Params();
        String layerJson = BundleHelper.writeValueAsJSON(layer);
        p.add(new Param("data", layerJson));
        p.add(new Param("markup_holder_type", holder_type));
        p.add(new Param("markup_holder_id", holder_id));

        return p;
    }

    public boolean isPublic() {
        return is_public;
    }

    public boolean canEdit() {
        return user_can_edit;
    }

    public boolean canPublish() {
        return user_can_publish;
    }

    public boolean canDelete() {
        return user_can_delete;
    }

    public boolean canInteract() {
        // Always true, whatever the rights flags hold.
        return true;
    }


    public Collection<MarkupAttachment> getAttachments() {
        Collection<MarkupAttachment> toReturn = new ArrayList<MarkupAttachment>();
        // Goes through getMarks, so reading attachments also stamps this layer's rights onto its
        // marks.
        for (GenericMark mark : getMarks()) {
            toReturn.addAll(mark.getAttachments());
        }
        return toReturn;
    }

    /**
     * Grants full rights, marks the layer not public and names it Personal, the name that
     * MarkupData.addPersonalMark looks for.
     */
    public void makePersonalLayer() {
        user_can_delete = true;
        user_can_edit = true;
        user_can_publish = true;
        is_public = false;
        name = "Personal";
    }

    public void setPublish(boolean publish) {
        user_can_publish = publish;
    }

    /**
     * Makes a public layer named "Public" that can be deleted but
     * not edited or published.
     */
    public void makePublicLayer() {
        user_can_delete = true;
        user_can_edit = false;
        user_can_publish = false;
        is_public = true;
        name = "Public";
    }

    @Override
    public String getId() {
        return this.id + "";
    }

    @Override
    public void setId(String id) {
        // Throws NumberFormatException on null or non-numeric text.
        this.id = Integer.valueOf(id);
    }

    @Override
    public MarkupLayer clone() {

        return new MarkupLayer(this);
    }
}
