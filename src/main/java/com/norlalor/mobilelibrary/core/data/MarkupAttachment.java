/*
 * A text mark on a markup canvas that stands for an attached item. It draws the item's label in a
 * centered box and appears in lists with its icon and label. Jackson maps the item id and label as
 * item_id and item_displayed_name. Marks without a size get a 200 by 50 box when drawn, and
 * setPosition sets that same size. The mark reports itself as an attachment that can be selected
 * and shown in details, but not edited, attached or published.
 */
package com.norlalor.mobilelibrary.core.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.core.data.interfaces.Listable;
import com.norlalor.mobilelibrary.util.markup.GenericMarkProperties;
import com.norlalor.mobilelibrary.util.markup.NorlalorPath;
import com.norlalor.mobilelibrary.util.markup.TextMark;

public abstract class MarkupAttachment extends TextMark implements Listable {

    @JsonProperty("item_id")
    protected int itemId;

    @JsonProperty("item_displayed_name")
    protected String label;

    /**
     * The copy constructor does not copy this field, so each copy starts out selectable.
     */
    private boolean selectable = true;

    public MarkupAttachment()
    {
        super();
    }

    public MarkupAttachment(MarkupAttachment other)
    {
        super(other);
        itemId = other.itemId;
        label = other.label;
    }

    public MarkupAttachment(NorlalorPath mPath)
    {
        super(mPath);
    }

    public MarkupAttachment(NorlalorPath mPath, GenericMarkProperties properties)
    {
        super(mPath, properties);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, Paint paint, float scaleFactor)
    {
        //Give an unsized mark a default size, then draw the label
        RectF rect = getBounds();
        // The default size applies only when width and height are both zero; for example, width 0
        // with height 30 is kept.
        if(rect.width() == 0 && rect.height() == 0)
        {
            setW(200);
            setH(50);
        }
        // The label is copied into the text on every draw, so a setLabel change shows at the next
        // draw.
        setText(label);

        super.onDraw(context, canvas, paint, scaleFactor);
    }

    public void setPosition(int x, int y)
    {
        setX(x);
        setY(y);
        // The size is reset to 200 by 50 even when the mark was already sized.
        setW(200);
        setH(50);
    }

    @JsonIgnore
    public void setItemId(String itemId)
    {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text. With
        // @JsonIgnore, Jackson does not use this String setter and maps item_id through the field.
        this.itemId = Integer.parseInt(itemId);
    }

    public int getItemId()
    {
        return itemId;
    }

    @Override
    public abstract MarkupAttachment clone();

    @Override
    protected long getInvalidationTime()
    {
        // Overrides TextMark to give 0.
        return 0;
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    @Override
    public boolean isAttachable()
    {
        return false;
    }

    @Override
    public boolean isPublishable()
    {
        return false;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    @Override
	public boolean isDetailsable()
    {
		return true;
	}

    @Override
    public boolean isSelectable()
    {
        return selectable;
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    @Override
    public Layout.Alignment getAlignment()
    {
        return Layout.Alignment.ALIGN_CENTER;
    }

    /**
     *
     * @return the icon to be displayed in this element's list row
     */
    @Override
	public int getListResource()
	{
		return getIcon();
	}		
	
	@Override
	public String getListTitle()
    {
		return getLabel();
	}
			
	@Override
	public int getInternalCategoryId()
    {
		return 0;
	}
	
	@Override
	public int getViewId()
    {
		return -1;
	}

    @Override
    public boolean isAttachment()
    {
        return true;
    }

    @Override
    public String getId()
    {
        // Returns TextMark's external id, not itemId.
        return getExternalId();
    }
}
