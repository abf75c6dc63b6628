/*
 * Base for markup marks drawn over a page. Each mark keeps a NorlalorPath for its shape and a
 * GenericMarkProperties for colour, stroke and fill alpha, plus an optional link, attachments and
 * unknown JSON keys. Touch gestures reach onTouchEvent, which drags the mark, drives handle moves
 * through the OptionsMenu, or scales it between two fingers; each of these paths changes geometry
 * through applyTransform, which leaves the path alone unless the mark is mutable. The undo
 * listener is told at DOWN that an action begins, and at UP it either cancels that action or saves
 * the layer. A valid link turns off mutating, attaching, publishing and deleting, and swaps in
 * link paint values.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.norlalor.mobilelibrary.core.data.GenericJSONItem;
import com.norlalor.mobilelibrary.core.data.MarkupAttachment;
import com.norlalor.mobilelibrary.fragments.PromptFragment;
import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;
import com.norlalor.mobilelibrary.listeners.RequestInvalidationListener;
import com.norlalor.mobilelibrary.listeners.UndoableActionListener;
import com.norlalor.mobilelibrary.util.data.Param;
import com.norlalor.mobilelibrary.util.data.Params;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The "type" property picks the subclass through GenericMarkTypeResolver; visible = true also
 * passes its value on to the typeString field.
 */
@JsonTypeIdResolver(GenericMarkTypeResolver.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
	abstract public class GenericMark extends GenericJSONItem implements PromptFragment.PromptSubmittedListener, Cloneable {
	@JsonProperty("id")
	protected String externalId;
	
	@JsonProperty("data")
	HashMap<String,String> data = new HashMap<String,String>();
	protected NorlalorPath path;
	
	
	/**
	 * New marks default to red, fill alpha 100 and stroke 8; calling getExternalId here gives each
	 * new mark a random UUID id at once.
	 */
	public GenericMark(NorlalorPath path) {
		super();
		this.path = path;
		this.properties = new GenericMarkProperties();
		properties.setColor(new GenericMarkColor("red"));
		properties.setFillAlpha(100); 
		properties.setStrokeInt(8);
		getExternalId();
	}
	

	/**
	 * The x, y, w and h JSON values are the current bounds truncated toward zero, so a left of
	 * 12.7 is written as 12.
	 */
	@JsonProperty("x")
		public int getX() {
			return (int) getBounds().left;
		}
		
	@JsonProperty("y")
		public int getY() {
			return (int) getBounds().top;
		}
	
	@JsonProperty("h")
	public int getH() {
		return (int) getBounds().height();
	}
	
	@JsonProperty("w")
	public int getW() {
		return (int) getBounds().width();
	}
	
	/**
	 * Scratch rect that applyTransform overwrites on each call.
	 */
	protected RectF tmpRect = new RectF();
		
	@Override
	public void onPromptSubmitted(String newText)  {
	}
	
	/**
	 * Uses the given properties object as is, without the defaults of the other constructor.
	 */
	public GenericMark(NorlalorPath path, GenericMarkProperties properties) {
		super();
		this.path = path;
		this.properties = properties;
		getExternalId();
	}
	
	private Map<String, Object> unknown_properties = new HashMap<String, Object>();
	
	/**
	 * Creates a random UUID string the first time it is read; later reads, getId and getUID return
	 * that same value.
	 */
	@JsonProperty("id")
	public String getExternalId() {
		if (externalId == null) {
			externalId =  String.valueOf(UUID.randomUUID());
		}
		return externalId;
	}
	
	abstract public void onDraw(Context ctx, Canvas canvas, Paint p, float scaleFactor);
	
	abstract public int getInternalCategoryId();
	
	
	public abstract void setBounds(RectF rect);
	
	public abstract RectF getBounds();
	
	@Override 
	abstract public GenericMark clone();
	
	public abstract GenericMark newInstance(NorlalorPath path, GenericMarkProperties properties);
	
	public abstract int getIcon();
	
	public abstract String getTypeString();
	
	public abstract int getViewId();
	
	
	/**
	 * Builds a translation matrix and sends it through applyTransform, so an immutable or linked
	 * mark does not move.
	 */
	public void translate(float dx, float dy) {
		Matrix m = new Matrix();
		m.setTranslate(dx, dy);
		applyTransform(m);
	}
	
	/**
	 * Does nothing if no listener was set or the weakly held one has been collected.
	 */
	protected void requestInvalidation() {
		RequestInvalidationListener ril = getInvalidationListener();
		if (ril != null) {
			ril.notifyDataChanged();
		}
	}
	
	/**
	 * Does nothing if no undo listener was set or it has been collected.
	 */
	protected void requestSave() {
		UndoableActionListener ul = (undoListenerRef != null) ? undoListenerRef.get() : null;
		if (ul != null) {
			ul.savePersonalLayer();
		}
	}
	
	@JsonProperty("link")
	protected MarkupLink link = new MarkupLink();
	
	/**
	 * Raw flags; the is... getters also return false when a valid link is set, and publishable and
	 * deletable also need connectivity when a connectivity listener is present.
	 */
	protected boolean publishable = true, mutable = true, attachable = true;
	private boolean deletable = true;

	@JsonProperty("attachments")
	protected ArrayList<MarkupAttachment> attachments = new ArrayList<MarkupAttachment>();
	
	public RequestInvalidationListener getInvalidationListener() {
		return ((invalidationListenerRef != null) ? invalidationListenerRef.get() : null);
	}
	
	public void setInvalidationListener(RequestInvalidationListener invalidationListener) {
		this.invalidationListenerRef = new WeakReference<RequestInvalidationListener>(invalidationListener);
	}
	
	public void setUndoListener(UndoableActionListener undoListener) {
		this.undoListenerRef = new WeakReference<UndoableActionListener>(undoListener);
	}
	
	private static final float MIN_DIM = 0.0f;
	
	/**
	 * Points are shifted by the gap between newRect's centre and the mark's centre, mapped by the
	 * oldRect-to-newRect scale, then shifted back. sort() reorders both argument rects in place,
	 * so callers see them normalised afterwards.
	 */
	public void rectToRect(RectF oldRect, RectF newRect) {
		oldRect.sort();
		newRect.sort();		
		Matrix scaleMatrix = new Matrix();
		RectF currentRect = getBounds();
		
		Matrix mapMatrix = new Matrix(),
		demapMatrix = new Matrix();
		
		mapMatrix.setTranslate(newRect.centerX() - currentRect.centerX(), newRect.centerY() - currentRect.centerY());
		mapMatrix.invert(demapMatrix);
		
		scaleMatrix.setRectToRect(oldRect, newRect, Matrix.ScaleToFit.FILL);
		
		scaleMatrix.preConcat(mapMatrix);
		scaleMatrix.postConcat(demapMatrix);
		
		applyTransform(scaleMatrix);
	}
	
	private float mX;
	private float mY;
	private RectF lastRect;
	
	/**
	 * Listeners are held weakly, so a mark does not keep its host alive; the getters return null
	 * once they are collected.
	 */
	private WeakReference<UndoableActionListener> undoListenerRef;
	private WeakReference<RequestInvalidationListener> invalidationListenerRef;
	
	private boolean nothingHappened;
	
	
	/**
	 * Link colour and stroke apply when a valid link exists, otherwise the mark's own. A width
	 * below scaleFactor becomes twice scaleFactor, so stroke 8 at scale 10 draws 20 wide. Alpha
	 * and path effect are reset because the passed Paint may carry them from earlier use, such as
	 * a fill.
	 */
	public void stuffStrokePaint(Context ctx, Paint p, float scaleFactor) {
		p.setStyle(Paint.Style.STROKE);
		if (link != null && link.isValid()) {
			p.setColor(GenericMarkProperties.getLinkColor(ctx));
			p.setStrokeWidth(GenericMarkProperties.getLinkStroke());
		} else {
			p.setColor(properties.getColor(ctx));
			p.setStrokeWidth(properties.getStrokeInt());
		}
		if (p.getStrokeWidth() < scaleFactor) {
			p.setStrokeWidth(2*scaleFactor);
		}
		p.setAlpha(255);
		p.setPathEffect(null);
	}
	
	/**
	 * Alpha comes from the fill alpha, which the default constructor sets to 100, or from the link
	 * alpha when a valid link exists.
	 */
	public void stuffFillPaint(Context ctx, Paint p) {
		p.setStyle(Paint.Style.FILL);
		if (link != null && link.isValid()) {
			p.setColor(GenericMarkProperties.getLinkColor(ctx));
			p.setStrokeWidth(GenericMarkProperties.getLinkStroke());
			p.setAlpha(GenericMarkProperties.getLinkAlpha());
		} else {
			p.setColor(properties.getColor(ctx));
			p.setStrokeWidth(properties.getStrokeInt());
			p.setAlpha(properties.getFillAlpha());
		}
	}
	
	/**
	 * The base version ignores scaleFactor and returns the plain bounds.
	 */
	public RectF getInteractionBounds(float scaleFactor) {
		return getBounds();
	}

	/**
	 * TOUCH_TOLERANCE is the least drag on either axis that moves the mark; MIN_SENSITIVITY is the
	 * side that a thin two-finger rect is padded toward.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private static final float MIN_SENSITIVITY = 30;
	
	/**
	 * Always returns true, consuming the event. points holds the first pointer in [0] and [1] and,
	 * for two fingers, the second pointer in [2] and [3].
	 */
	public boolean onTouchEvent(MotionEvent event, float[] points, OptionsMenu optionsMenu) {
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
			case MotionEvent.ACTION_DOWN:
				
				mX = points[0];
				mY = points[1];

				// The menu decides at DOWN whether a handle was hit; handles are offered only when
				// hasHandles() is true.
				optionsMenu.onDown(points, getBounds(), hasHandles());

				// Any move that changes the mark clears this; UP reads it.
				nothingHappened = true;
				// The snapshot is taken before anything changes; UP drops it if nothing did.
				if (undoListenerRef != null) {
					UndoableActionListener ul = undoListenerRef.get();
					if (ul != null) ul.undoableActionBeingTaken();
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				// A grabbed handle wins over pinch and drag; the menu returns the matrix to apply.
				if (optionsMenu.isCurrentHandleNotNull()) {
					nothingHappened = false;
					applyTransform(optionsMenu.onMove(points, getBounds()));
				} 
				
				else if (event.getPointerCount() > 1 && hasHandles()) {
					// Each padding step reads the side after its first edge has moved. For fingers
					// 10 apart horizontally, left moves out by 10, the width is then 20, so right
					// moves out by 5 and the width ends at 25.
					RectF currentRect = new RectF(points[0], points[1], points[2], points[3]);
					currentRect.sort();				
					if (currentRect.height() < MIN_SENSITIVITY) {
						currentRect.top -= ((MIN_SENSITIVITY - currentRect.height())/2);
						currentRect.bottom += ((MIN_SENSITIVITY - currentRect.height())/2);
					}
					if (currentRect.width() < MIN_SENSITIVITY) {
						currentRect.left -= ((MIN_SENSITIVITY - currentRect.width())/2);
						currentRect.right += ((MIN_SENSITIVITY - currentRect.width())/2);
					}
					// The first two-finger move only records the rect; each later one scales the
					// mark from the previous rect to the new one.
					if (lastRect != null) {
						nothingHappened = false;
						rectToRect(lastRect, currentRect);
					}
					lastRect = currentRect;
				} 
				
				else {
					float dx = points[0] - mX;
					float dy = points[1] - mY;
										
					// A zero anchor coordinate counts as no anchor, as left by UP, CANCEL or
					// POINTER_UP; such a move only sets the anchor below.
					if (!(mX == 0f || mY == 0f)){
						
						// A move under TOUCH_TOLERANCE on both axes keeps the anchor: a slow drag
						// adds up until it moves the mark, and a tap's jitter moves nothing. Every
						// move that is applied counts as a change for undo.
						if (Math.abs(dx) < TOUCH_TOLERANCE && Math.abs(dy) < TOUCH_TOLERANCE) {
							break;
						}

						nothingHappened = false;
						// With the anchor at (50,50), a move to (52,53) is under 4 on both axes
						// and is skipped; a later move to (55,53) translates by (5,3) and becomes
						// the new anchor.
						translate(dx, dy);
					}
					
					mX = points[0];
					mY = points[1];
				}
				
				break;
				
			case MotionEvent.ACTION_UP:

				// A gesture that changed nothing cancels the undo entry taken at DOWN; one that
				// changed the mark saves it.
				if (nothingHappened && undoListenerRef != null) {

					UndoableActionListener ul = undoListenerRef.get();
					if (ul != null) ul.cancelLastUndoableAction();
				} else {
					requestSave();
				}

				// Clearing the anchor and the last rect lets the next gesture start fresh.
				optionsMenu.onCancel();
				
				mX = 0;
				mY = 0;
				lastRect = null;
				
				break;
				
			// A cancelled gesture keeps the undo entry taken at DOWN. It only resets the touch state.
			case MotionEvent.ACTION_CANCEL:
				
				optionsMenu.onCancel();
				
				mX = 0;
				mY = 0;
				lastRect = null;
				
				break;

			case MotionEvent.ACTION_POINTER_UP:

				// When one finger lifts, the next move only re-anchors instead of translating, and
				// a later pinch starts from a fresh rect.
				mX = 0;
				mY = 0;
				lastRect = null;

				break;
		}
		
		return true;
	}
	
	/**
	 * These setters change the properties object that onDrawAttachments also hands to each
	 * attachment, so attachments follow the change.
	 */
	public void setColor(GenericMarkColor id) {
		properties.setColor(id);
	}
	
	public void setStroke(int id) {
		properties.setStroke(id);
	}
		
	public void setFillAlpha(int alpha_int) {
		properties.setFillAlpha(alpha_int);
	}
	
	/**
	 * The path is first transformed into a copy so the result can be measured into tmpRect.
	 * applyFinalTransform, which subclasses can override, then applies the matrix to the real
	 * path. The caller's matrix may be post-concatenated in place. If the result has zero height
	 * or width, linearize() is called on the path.
	 */
	public void applyTransform(Matrix matrix) {
		if (isMutable()) {
			NorlalorPath newPath = new NorlalorPath();
			path.transform(matrix, newPath);
			newPath.computeBounds(tmpRect, false);
			RectF normalizedBounds = new RectF(tmpRect);
			Matrix conversionMatrix = new Matrix();
			conversionMatrix.setRectToRect(normalizedBounds, tmpRect, Matrix.ScaleToFit.FILL);
			if (!conversionMatrix.isIdentity()) {
				matrix.postConcat(conversionMatrix);
			}
			applyFinalTransform(matrix);
			RectF newBounds = getBounds();
			if (newBounds.height() == 0 || newBounds.width() == 0) {
				path.linearize();
			}
		}
	}
	
	public void applyFinalTransform(Matrix matrix) {
		 path.transform(matrix);
	}
	
	/**
	 * The id comes from getExternalId, so it is never null here.
	 */
	public Params getPublicationParams(String holderType, String holderID) {
		Params p = new Params();
		p.add(new Param("markup_object_id", getExternalId()));
		p.add(new Param("markup_holder_type", holderType));  
		p.add(new Param("markup_holder_id", holderID));
		return p;
	}
	
	/**
	 * Base defaults: not editable and no editable text.
	 */
	public boolean isEditable() {
		return false;
	}	
	
	public String getEditableText() {
		return null;
	}

	private float[] currentAnchor, currentHandleOffset;
	
	/**
	 * Returns the centre of the current bounds as {x, y}; onDrawAttachments uses these as the ends
	 * of the line between a mark and its attachment.
	 */
	public float[] getCenterTuple() {
		RectF bounds = getBounds();
		return new float[] {
			bounds.centerX(), 
			bounds.centerY(),
		};
	}
	
	/**
	 * Reads the stored colour directly, even when a valid link makes getProperties return
	 * defaults.
	 */
	public GenericMarkColor getColor() {
		return (properties.external_color);
	}
	
	public int getStrokeId() {
		return properties.getStrokeId();
	}

	public void setAlpha(int id) {
		properties.setAlpha(id);
	}

	public int getAlpha() {
		return properties.getAlphaId();
	}

	public void setPublishable(boolean publishable) {
		this.publishable = publishable;
	}
	
	/**
	 * False with a valid link; otherwise the flag, which must also be paired with being connected
	 * when a connectivity listener is set.
	 */
	public boolean isPublishable() {	
		if (this.link != null && link.isValid()) {
			return false;
		} else if (onConnectivityListener != null) {
			return publishable && onConnectivityListener.isConnected();
		} else {
			return publishable;
		}
	}
	
	public void setMutable(boolean mutable) {
		this.mutable = mutable;
	}
	
	/**
	 * A valid link always makes the mark immutable, whatever the flag says.
	 */
	public boolean isMutable() {
		if (this.link != null && link.isValid()) {
			return false;
		} else {
			return mutable;
		}
	}
	
	public void setAttachable(boolean attachable) { 		
		this.attachable = attachable;
	}
	
	/**
	 * A valid link makes the mark unattachable, whatever the flag says.
	 */
	public boolean isAttachable() {
		if (this.link != null && link.isValid()) {
			return false;
		} else {
			return attachable;
		}
	}
	
	public boolean isDetailsable() {
		return false;
	}

	/**
	 * The attachment gets this mark's current listeners; listeners set on this mark later are not
	 * passed on by this method.
	 */
	public void addAttachment(MarkupAttachment a) {
		this.attachments.add(a);
		a.setUndoListener((undoListenerRef != null) ? undoListenerRef.get() : null);
		a.setInvalidationListener(getInvalidationListener());
	}
	
	/**
	 * Pushes this mark's mutability to each attachment, then returns the live list rather than a
	 * copy; JSON uses the attachments field instead.
	 */
	@JsonIgnore
	public AbstractCollection<MarkupAttachment> getAttachments() {
		for (GenericMark a : attachments) {
			a.setMutable(isMutable());
		}
		return this.attachments;
	}
	
	@JsonProperty("propertyValues")
	protected
	GenericMarkProperties properties;

	public void setProperties(GenericMarkProperties properties) {
		this.properties = properties;
	}

	/**
	 * With a valid link, callers and JSON see fresh default properties, while the stored ones stay
	 * unchanged.
	 */
	@JsonProperty("propertyValues")
	public GenericMarkProperties getProperties() {
		if (link != null && link.isValid()) {
			return new GenericMarkProperties();
		} else {
			return properties;
		}
	}
	
	@JsonProperty("type")
	private String typeString;
	
	@Override
	@JsonIgnore
	public String getId() {
		return externalId;
	}
	
	/**
	 * Ignores the given id; the identity stays externalId.
	 */
	@Override
	@JsonIgnore
	public void setId(String uid) {
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}
	
	/**
	 * False with a valid link; otherwise the flag, which also requires being connected when a
	 * connectivity listener is set.
	 */
	public boolean isDeletable() {
		if (this.link != null && link.isValid()) {
			return false;
		} else if (onConnectivityListener != null) {
			return onConnectivityListener.isConnected() && deletable;
		} else {
			return deletable;
		}
	}
	
	/**
	 * Keeps JSON keys that have no matching property, and the any-getter writes them back, so
	 * unknown fields survive a round trip.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
		unknown_properties.put(key, value);
	}
	
	@JsonAnyGetter
	public Map<String, Object> getUnknowns() {
		return unknown_properties;
	}
	
	@Override
	public String getUID() {
		return externalId;
	}
	
	private OnConnectivityListener onConnectivityListener;
	
	public void setOnConnectivityListener(OnConnectivityListener ocl) {
		this.onConnectivityListener = ocl;
	}
	
	protected GenericMark(GenericMark other) {
		externalId = other.externalId;
		data  = (other.data == null) ? null : new HashMap<String,String>(other.data);
		// The anchor arrays and the connectivity listener are the same objects as in other. The
		// path, properties, maps, list, attachments and rects are new copies, and the link is
		// cloned.
		path = (other.path == null) ? null : new NorlalorPath(other.path);
		mX = other.mX;
		mY = other.mY;
		lastRect = (other.lastRect == null) ? null : new RectF(other.lastRect);
		tmpRect = (other.tmpRect == null) ? null : new RectF(other.tmpRect);
		// New weak references to the same listeners, so the copy notifies the same hosts while
		// they live.
		undoListenerRef = (other.undoListenerRef == null) ? null : new WeakReference<UndoableActionListener>(other.undoListenerRef.get());
		invalidationListenerRef = (other.invalidationListenerRef == null) ? null : new WeakReference<RequestInvalidationListener>(other.invalidationListenerRef.get());
		nothingHappened = other.nothingHappened;
		link = (other.link == null) ? null :  other.link.clone();
		unknown_properties = (other.unknown_properties == null) ? null : new HashMap<String, Object>(other.unknown_properties);
		publishable = other.publishable;
		mutable = other.mutable;
		attachable = other.attachable;
		deletable = other.deletable;
		properties = (other.properties == null) ? null : new GenericMarkProperties(other.properties);
		attachments = (other.attachments == null) ? null : new ArrayList<MarkupAttachment>(other.attachments.size());
		if (attachments != null) {
			for (MarkupAttachment ma : other.attachments ) {
				attachments.add(ma.clone());
			}
		}
		typeString = other.typeString;
		currentAnchor = other.currentAnchor;
		currentHandleOffset = other.currentHandleOffset;
		onConnectivityListener =  other.onConnectivityListener;
	}
	
	/**
	 * isMutable already returns false for a valid link, so the link test repeats that rule.
	 */
	public boolean hasHandles() {
		return isMutable() && (link == null || !link.isValid());
	}
	
	public boolean wantsPrompt() {
		return false;
	}
	
	/**
	 * The list lock guards against changes that take the same lock while drawing. Each
	 * attachment's properties are replaced by this mark's own object, so both share colour and
	 * stroke. The arrow runs from where the centre line crosses the attachment's chosen edge to
	 * where it crosses this mark's edge. It is drawn first so the attachment lies over it.
	 */
	public void onDrawAttachments(Context ctx, Canvas canvas, Paint p, float scaleFactor) {
		synchronized (attachments) {
			for (GenericMark attachment : attachments) {
				attachment.setProperties(properties);
				Line center_line = new Line(attachment.getCenterTuple(), getCenterTuple());
				Line this_transit_edge = findTransitEdge(attachment, center_line);
				Line that_transit_edge = attachment.findTransitEdge(this, center_line);
				float[] this_intersection_point = Line.intersection(center_line, this_transit_edge);
				float[] that_intersection_point = Line.intersection(center_line, that_transit_edge);

				NorlalorPath linePath = new NorlalorPath();
				linePath.moveTo(that_intersection_point[0], that_intersection_point[1]);
				linePath.lineTo(this_intersection_point[0], this_intersection_point[1]);

				ArrowMark arrowMark = new ArrowMark(linePath);
				arrowMark.setProperties(properties);

				arrowMark.onDraw(ctx, canvas, p, scaleFactor);
				attachment.onDraw(ctx, canvas, p, scaleFactor);
			}
		}
	}
	
	// Chooses the edge of this mark's bounds through which the line towards the other mark passes.
	private Line findTransitEdge(GenericMark attachment, Line center_line) {
		RectF this_rect = getBounds();
		RectF that_rect = attachment.getBounds();
		
		float[] this_center = this.getCenterTuple();
		float[] that_center = attachment.getCenterTuple();
		
		float[] this_tl = {this_rect.left, this_rect.top};
		float[] this_tr = {this_rect.right, this_rect.top};
		float[] this_bl = {this_rect.left, this_rect.bottom};
		float[] this_br = {this_rect.right, this_rect.bottom};
		
		float[] that_tl = {that_rect.left, that_rect.top};
		float[] that_tr = {that_rect.right, that_rect.top};
		float[] that_bl = {that_rect.left, that_rect.bottom};
		float[] that_br = {that_rect.right, that_rect.bottom};
		
		Line this_top = new Line(this_tl, this_tr);
		Line this_right = new Line(this_tr, this_br);
		Line this_left = new Line(this_tl, this_bl);
		Line this_bottom = new Line(this_bl, this_br);
		
		Line that_top = new Line(that_tl, that_tr);
		Line that_right = new Line(that_tr, that_br);
		Line that_left = new Line(that_tl, that_bl);
		Line that_bottom = new Line(that_bl, that_br);

		Line result_line = this_right;

		boolean their_center_in_me = this_rect.contains(that_center[0], that_center[1]);
		boolean my_center_in_them = that_rect.contains(this_center[0], this_center[1]);
		
		boolean both_contain = their_center_in_me && my_center_in_them;
		boolean nor_contains = !their_center_in_me && !my_center_in_them;
				
		// Unless each centre lies in the other rect, the method picks left/right or top/bottom by
		// comparing distances from this centre to the points Line.intersection gives for the
		// centre line with the left and top edges.
		if (!both_contain) {	
			
			float l_delta  = delta(Line.intersection(center_line, this_left), this.getCenterTuple());
			float t_delta  = delta(Line.intersection(center_line, this_top), this.getCenterTuple());
			
			if (l_delta < t_delta) {
				
				// For this rect (0,0,100,100) and the other rect (200,90,300,110), neither
				// contains the other's centre and the other's left of 200 lies past this centreX
				// of 50, so the right edge is chosen.
				if (that_rect.left > this_rect.centerX() && nor_contains) {
					result_line = this_right;
				} else if ((that_rect.right < this_rect.centerX()) && nor_contains) {
					result_line = this_left;
				} else if ((that_rect.centerX() > this_rect.centerX() && my_center_in_them)  
						&& their_center_in_me) {
					result_line = this_right;
				} else if (that_rect.centerX() > this_rect.centerX() && my_center_in_them) {
					result_line = this_left;
				} else if ((that_rect.centerX() < this_rect.centerX() && my_center_in_them) ||
						(this_rect.centerX() < that_rect.centerX())) {
					result_line = this_right;
				} else {
					result_line = this_left;
				}
				
			} else {	
				if (that_rect.top > this_rect.centerY() && nor_contains) {
					result_line = this_bottom;
				} else if (that_rect.bottom < this_rect.centerY() && nor_contains) {
					result_line = this_top;
				} else if ((that_rect.centerY() > this_rect.centerY() && my_center_in_them) &&
						their_center_in_me) {
					result_line = this_bottom;
				} else if ((that_rect.centerY() > this_rect.centerY() && my_center_in_them)) {
					result_line = this_top;
				} else if ((that_rect.centerY() < this_rect.centerY()) && my_center_in_them) {
					result_line = this_bottom;
				} else if (this_rect.centerY() < that_rect.centerY()) {
					result_line = this_bottom;
				} else {
					result_line = this_top;
				}
			}
			
		} else {
			// When each centre lies in the other rect, every side is scored by the gap between the
			// centre line's crossings of this edge and that edge. The smallest wins, and ties go
			// to bottom, right, left, then top.
			float delta_l = delta(Line.intersection(center_line, this_left), Line.intersection(that_left, center_line));
			float delta_r = delta(Line.intersection(center_line, this_right), Line.intersection(that_right, center_line));
			float delta_t = delta(Line.intersection(center_line, this_top), Line.intersection(that_top, center_line));
			float delta_b = delta(Line.intersection(center_line, this_bottom), Line.intersection(that_bottom, center_line));
			
			float min_float = Collections.min(Arrays.asList(new Float[]{delta_b, delta_l, delta_t, delta_r}));
			if (min_float == delta_b) {
				result_line = this_bottom;
			} else if (min_float == delta_r) {
				result_line = this_right;
			} else if (min_float == delta_l) {
				result_line = this_left;
			} else if (min_float == delta_t) {
				result_line = this_top;
			}
		}
		return result_line;
	}
	
	/**
	 * Euclidean distance; (0,0) to (3,4) gives 5.
	 */
	private float delta(float[] one, float[] two) {
		return (float) Math.sqrt((one[0] - two[0]) * (one[0] - two[0]) + (one[1] - two[1]) * (one[1] - two[1]));
	}
	
	
	/**
	 * With a valid link the link handles the press; without one this throws NoSuchMethodError.
	 */
	public void onDetailsPressed(OnToolRequestedListener toolRequestedListener) {
		if (link != null && link.isValid()) {
			link.onDetailsPressed(toolRequestedListener);
		} else {
			throw new NoSuchMethodError("onDetailsPressed called for a mark that does not implement it");
		}
	}
	
	public boolean isSelectable() {
		return true;
	}


	/**
	 * Only linked marks react to a click here; others do nothing.
	 */
	public void onClicked(OnToolRequestedListener toolRequestedListener) {
		if (link != null && link.isValid()) {
			link.onDetailsPressed(toolRequestedListener);
		}
	}
	
	/**
	 * Each flag already folds in its getter's link and connectivity rules.
	 */
	public void setVisibleButtons(OptionsMenu optionsMenu) {
		optionsMenu.setVisibleButtons(isDeletable(), isPublishable(), isEditable(), isAttachable(), isDetailsable(), isMutable());
	}


}
