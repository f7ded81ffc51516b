/*
 * Shows a photo scaled to fit the view and lets the user paint strokes over it, turning each
 * finished stroke into a pixelated patch cut to the stroke's shape. Touches build a path in screen
 * pixels. When the finger lifts, blurFace maps that path into image pixels through m_fromScreen,
 * pixelates the covered area and appends a FaceItem to faces. onDraw paints the photo and every
 * patch through m_toScreen, and undo and redo move patches between faces and redoFaces. A double
 * tap toggles a 4x zoom about the tap point. loadImage sets the photo and both matrices, which
 * drawing, strokes and export rely on.
 */
package com.lanravan.photohide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CanvasView extends View {


    /**
     * Factor by which a double tap enlarges the fit scale and shrinks the brush.
     */
    private final static float zoomValue = 4.0f;
    /**
     * Fit scale from measure, in screen pixels per image pixel; toggleZoom multiplies it into a
     * local, so it keeps the unzoomed value while zoomed.
     */
    private float m_scale = 1.0f;
    /**
     * Stroke diameter in screen pixels; divided by zoomValue while zoomed and divided by m_scale
     * wherever image pixels are needed.
     */
    private float m_brushSize = 40.0f;
    /**
     * Static, so every CanvasView shares one photo; clear recycles it.
     */
    private static Bitmap image = null;
    /**
     * Applied patches in drawing order; undo takes the last one first.
     */
    private List<FaceItem> faces = new ArrayList<FaceItem>();
    /**
     * Undone patches; redo restores the last one first, and a new stroke or a new photo empties
     * the list.
     */
    private List<FaceItem> redoFaces = new ArrayList<FaceItem>();
    private boolean isLoaded = false;
    public MainActivity activity;

    private Paint maskPaint = null;
    private Path maskPath = null;
    private PointF maskPoint = null;
    /**
     * View size at the last measure; onDraw measures again while it is still null or zero.
     */
    private PointF viewportSize;
    private PointF imageSize;
	/**
	 * Set by onDoubleTap so that the ACTION_UP ending the second tap does not become a stroke;
	 * onTouchEvent clears it on that ACTION_UP.
	 */
	private boolean m_bIsDoubleTap = false;
	/**
	 * True only while a stroke is in progress; onDraw draws the green preview only then.
	 */
	private boolean m_bIsMasking = false;
	private boolean isExporting = false;

    private boolean isZoom = false;

    /**
     * Maps image pixels to view pixels; m_fromScreen maps back and carries strokes into image
     * pixels.
     */
    private Matrix m_toScreen = null;
    private Matrix m_fromScreen = null;
	
	private GestureDetector gestures;

    public CanvasView(Context context) {
		super(context);
		initialize();
	}

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public CanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

    /**
     * Recycles each patch bitmap while emptying the list from the front; a null list is skipped.
     */
    private void clearFaces(List<FaceItem> faces)
    {
        if (faces != null)
        {
            while(faces.size() > 0)
            {
                FaceItem face = faces.get(0);
                face.bitmap.recycle();
                face.bitmap = null;
                faces.remove(0);
            }
        }
    }


    /**
     * Drops the photo and every patch, because patches only match the photo they were cut from.
     */
    private void clear()
    {
        if (image != null) {
            image.recycle();
            image = null;
        }

        clearFaces(redoFaces);
        clearFaces(faces);

    }



    private void initialize()
    {
		// Preview brush: semi-transparent green with round ends, so a stroke shows what it will
		// cover without hiding the photo.
		maskPaint = new Paint();
		maskPaint.setDither(true);
		maskPaint.setColor(0x6600FF00);
		maskPaint.setStyle(Paint.Style.STROKE);
		maskPaint.setStrokeJoin(Paint.Join.ROUND);
		maskPaint.setStrokeCap(Paint.Cap.ROUND);
		maskPaint.setStrokeWidth(m_brushSize);
		
		
		  gestures = new GestureDetector(getContext(),
		            new GestureDetector.SimpleOnGestureListener() {
		                @Override public boolean onDoubleTap(MotionEvent e) {
                            // The first tap of a double tap already ended as a stroke and added a
                            // small patch, so that last patch is discarded here.
                            if (faces.size() > 0)
                            {
                                faces.remove(faces.size()-1);
                            }
                            toggleZoom(new PointF(e.getX(), e.getY()));
		                    m_bIsDoubleTap = true;
		                    return true;
		                }
		                
		            });
    }

    /**
     * Fits the longer image side to the matching view side, or the other side where that one would
     * overflow, e.g. a 2000x3000 image in a 1080x1920 view gives scale 1080/2000 = 0.54.
     * m_fromScreen is the exact inverse of m_toScreen.
     */
    private void measure()
    {
        float width = image.getWidth();
        float height = image.getHeight();
        imageSize = new PointF(width, height);
        boolean isVertical = width < height;
        viewportSize = new PointF(getWidth(),getHeight());
        if (isVertical)
        {
            m_scale = (viewportSize.y)/ height;
        }
        else
        {
            m_scale = (viewportSize.x)/ width;
        }
        // Taking the smaller ratio keeps both sides inside the view; in the example the image is
        // vertical, so the first value is 1920/3000 = 0.64, and min with 1080/2000 lowers it to
        // 0.54.
        m_scale = Math.min(m_scale, isVertical ? viewportSize.x / width : viewportSize.y / height);

        // Scale only, with no translation, so the photo sits at the view's top-left corner.
        m_toScreen = new Matrix();
        m_toScreen.setScale(m_scale, m_scale);
        m_fromScreen = new Matrix();
        m_fromScreen.setScale(1.0f/m_scale, 1.0f/m_scale);
    }

	public void loadImage(Bitmap bmp) {
        // A picture that could not be loaded leaves the current one in place.
        if (bmp == null) return;
        clear();
        // A new picture starts unzoomed, with the whole brush.
        if (isZoom) { isZoom = false; m_brushSize *= zoomValue; }

		image = bmp;
        // Before layout the view size is zero, so the scale here is zero; onDraw sees the zero
        // viewportSize and measures again.
        measure();

        isLoaded = true;
	}

	public void loadImage(Uri uri) {
		loadImage(ImageUtils.loadBitmap(this.getContext(), uri));
	}
	
	/**
	 * Builds a bitmap the size of rect made of square blocks SettingsActivity.blurSize pixels
	 * wide, each filled with the source pixel half a block in from its corner. For example, with
	 * size 10 and rect.left 5, blocks start at x 5, 15 and so on, sample x 10, 20 and so on, and
	 * land at output x 0, 10 and so on. blurSize must be above zero, or the loops never advance. A
	 * null source returns null.
	 */
	public Bitmap pixelate(Bitmap bitmap, Rect rect)
	{
		Bitmap bmp = null;
		if (bitmap != null)
		{
			int left = rect.left;
			int right = rect.right;
			int top = rect.top;
			int bottom = rect.bottom;
			
			bmp = Bitmap.createBitmap(Math.abs(rect.width()), Math.abs(rect.height()), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);

			int pixelateSize = SettingsActivity.blurSize;

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			for (int xx=left; xx < right && xx < bitmap.getWidth(); xx+=pixelateSize) 
			{
				for (int yy=top; yy < bottom && yy < bitmap.getHeight(); yy+=pixelateSize) 
				{
				    int offsetX = pixelateSize/2;
				    int offsetY = pixelateSize/2;
				    // Near the right or bottom edge the sample point is pulled back to the last
				    // column or row so it stays inside the bitmap.
				    if (xx + offsetX >= bitmap.getWidth())
				    {
				    	offsetX = bitmap.getWidth() - xx - 1; 
				    }
				    if (yy + offsetY >= bitmap.getHeight())
				    {
				    	offsetY = bitmap.getHeight() - yy - 1;
				    }
				    if (offsetX < 0) offsetX = 0;
				    if (offsetY < 0) offsetY = 0;
					// If getPixel throws, the block stays 0, which is fully transparent.
					int pixel = 0;
					try {
						pixel = bitmap.getPixel(xx + offsetX, yy + offsetY);
					} catch (Throwable th) {
					}
					paint.setColor(pixel);
					// Block position relative to rect, since the output's origin is rect's
					// top-left corner; blocks that run past the output are clipped by the canvas.
					RectF rf = new RectF(xx - rect.left,
							        	 yy - rect.top, 
							        	 xx - rect.left + pixelateSize, 
							             yy - rect.top + pixelateSize);
					c.drawRect(rf, paint);
				}
			}
		}
		return bmp;
	}
	
	private PointF rectCenter(RectF rf)
	{
		return new PointF(rf.left + rf.width()/2, rf.top + rf.height()/2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean bImageReady = false;
		if (image != null && !image.isRecycled())
			bImageReady = true;
		
		if (!isLoaded || !bImageReady)
		{
			return;
		}
		
		
		// Covers a photo that was loaded before layout gave the view a size.
		if (viewportSize == null || (viewportSize.x==0 && viewportSize.y==0))
		{
            measure();
		}

        canvas.drawBitmap(image, m_toScreen, null);

		
		if (faces != null)
		{
			for (int i=0; i < faces.size(); i++)
			{
				FaceItem f = faces.get(i);
				if (f != null)
				{
					Matrix m = new Matrix();
					// Places the patch at its image-pixel bounds, then setConcat applies
					// m_toScreen after that, so with scale 0.5 a patch at image x 100 lands at
					// screen x 50.
					m.setTranslate(f.bounds.left, f.bounds.top);
                    m.setConcat(m_toScreen, new Matrix(m));
					canvas.drawBitmap(f.bitmap, m, null);
				}
			}
		}

		if (m_bIsMasking) {
            RectF rf = new RectF();
            maskPath.computeBounds(rf, true);
			// A path with any extent is drawn as a stroke; one with no extent is drawn as a filled
			// dot of brush diameter at the touch point.
			if (maskPath != null && (rf.left != rf.right || rf.top != rf.bottom)) {
				maskPaint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(maskPath, maskPaint);
			} else {
				maskPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(maskPoint.x, maskPoint.y, m_brushSize/2.0f, maskPaint);
			}
		}
	}

	private void pathTo(PointF pos) {

		// Without an active stroke the point is ignored.
		if (maskPath != null) {
			maskPath.lineTo(pos.x, pos.y);
		}
		
	}

	/**
	 * Renders the path into a bitmap the size of bounds, white where the stroke covers and
	 * transparent elsewhere. The path itself is shifted in place to bounds' origin, so the path
	 * stored in FaceItem is relative to its patch. The FILL pass covers the area a loop encloses,
	 * and the STROKE pass adds the brush band along the line, whose width is m_brushSize/m_scale
	 * image pixels (40/0.54 ≈ 74).
	 */
	private Bitmap createMask(Path path, RectF bounds)
	{
		int w = Math.abs((int)bounds.width()), 
		    h = Math.abs((int)bounds.height());
		
		Bitmap pathImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(pathImage);

		Matrix m = new Matrix();
		m.setTranslate(-bounds.left, -bounds.top);
		
		path.transform(m);
		c.drawColor(Color.TRANSPARENT);
		Paint pathPaint = new Paint();
		pathPaint.setColor(Color.WHITE);
		pathPaint.setStyle(Paint.Style.FILL);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStrokeWidth(m_brushSize/m_scale);
		
		c.drawPath(path, pathPaint);
		
		pathPaint.setStyle(Paint.Style.STROKE);
		
		c.drawPath(path, pathPaint);
		
		return pathImage;
	}

	/**
	 * Converts the screen-space stroke to image pixels and pads its bounds by half the brush in
	 * image pixels (the mask's stroke width), clamped to the image. It pixelates that area, then
	 * keeps only the pixels under the mask (DST_IN).
	 */
	private void blurFace(Path screenPath) {

        // Works on a copy, leaving the caller's screen-space path unchanged.
        Path pathImg = new Path(screenPath);
        pathImg.transform(m_fromScreen);


		RectF bounds = new RectF();
		pathImg.computeBounds(bounds, true);

        bounds.left = Math.max(bounds.left-m_brushSize/m_scale/2.0f, 0.0f);
        bounds.right = Math.min(bounds.right+m_brushSize/m_scale/2.0f, imageSize.x);
        bounds.top = Math.max(bounds.top-m_brushSize/m_scale/2.0f, 0.0f);
        bounds.bottom = Math.min(bounds.bottom+m_brushSize/m_scale/2.0f, imageSize.y);
        // A stroke that reaches less than a pixel into the photo leaves no patch.
        if ((int)bounds.width() == 0 || (int)bounds.height() == 0)
        {
            clearMask();
            return;
        }

		// The int casts truncate, so the patch starts on whole pixels at or just before the padded
		// bounds.
		Bitmap blurred = pixelate(image,new Rect((int)bounds.left, 
												 (int)bounds.top, 
												 (int)bounds.right, 
												 (int)bounds.bottom));
		Bitmap maskImage = createMask(pathImg, bounds);

		Canvas c = new Canvas(blurred);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the pixelated pixels only where the mask is opaque, so the patch takes the
		// stroke's shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		c.drawBitmap(maskImage,  0, 0, paint);
		
		FaceItem item = new FaceItem();
		item.bitmap = blurred;
		item.bounds = bounds;
		item.path = pathImg;
		faces.add(item);
		
		clearMask();
		invalidate();
        // activity must be set before the first stroke ends, since buttons are refreshed here.
        activity.updateButtons();

	}
	
	/**
	 * With maskPath null, later ACTION_MOVE events are ignored until the next ACTION_DOWN.
	 */
	private void clearMask()
	{
		m_bIsMasking = false;
		maskPoint = null;
		maskPath = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int eventaction = event.getAction();
        PointF mousePos = new PointF(event.getX(), event.getY());
		switch (eventaction) {

		case MotionEvent.ACTION_DOWN:

            // A new stroke ends the redo history and recycles those patch bitmaps.
            clearFaces(redoFaces);
			m_bIsMasking = true;
			maskPath = new Path();
			maskPoint = mousePos;
			maskPath.moveTo(mousePos.x, mousePos.y);
			// Adds a one-pixel segment so a tap with no movement still has an area to pixelate;
			// maskPoint is this same object, so it shifts by one too.
			mousePos.x += 1;
			pathTo(mousePos);
			break;

		case MotionEvent.ACTION_MOVE:
            if (maskPath != null)
            {
                pathTo(mousePos);
            }
			break;

		case MotionEvent.ACTION_UP:
			
			// touch drawing
			if (!m_bIsDoubleTap)
			{
				pathTo(mousePos);
				maskPath.setLastPoint(mousePos.x, mousePos.y);
				blurFace(maskPath);
			}
			
			m_bIsDoubleTap = false;
			break;

		}
		
		invalidate();

		// The detector sees each event after the stroke handling, so on a second tap's ACTION_DOWN
		// the new stroke starts first and onDoubleTap then clears it.
		gestures.onTouchEvent(event);
		
		return true;
	}

	/**
	 * Removes every patch but keeps the photo.
	 */
	public void refresh() {
        clearFaces(faces);
        clearFaces(redoFaces);
	    invalidate();
	}

	public boolean isLoaded() {
		// Goes by the photo, not by the isLoaded field.
		return image!=null;
	}
	
	public boolean canUndo() {
		if (faces.size() > 0) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean canRedo() {
		if (redoFaces.size() > 0) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Moves the newest patch, bitmap intact, onto the redo list so redo can restore it.
	 */
	public void undo() {

		if (canUndo()) {
			int index = faces.size()-1;
			redoFaces.add(faces.get(index));
			faces.remove(index);
			invalidate();
		}
	}

	public void redo() {
		if (canRedo()) {
			int index = redoFaces.size()-1;
			faces.add(redoFaces.get(index));
			redoFaces.remove(index);
			invalidate();
		}
	}

	/**
	 * Draws patches on a mutable copy of the photo at their image-pixel bounds with no screen
	 * matrix, so the output keeps the photo's full resolution and the photo itself is untouched.
	 */
	public Bitmap exportBitmap() {
		Bitmap bmp = image.copy(image.getConfig(), true);
		Canvas c = new Canvas(bmp);
		isExporting  = true;
		if (faces != null)
		{
			for (int i=0; i < faces.size(); i++)
			{
				FaceItem f = faces.get(i);
				if (f != null)
				{
					Matrix m = new Matrix();
					// No m_toScreen here: the patch goes straight to its image-pixel bounds.
					m.setTranslate(f.bounds.left, f.bounds.top);
					c.drawBitmap(f.bitmap, m, null);
				}
			}
		}
		isExporting  = false;
		return bmp;
	}

	/**
	 * Zooming in scales by m_scale*4 and shifts by tap minus four times the tap, which keeps the
	 * tapped point still. A tap at (100,200) shifts by (-300,-600), and the image point shown at x
	 * 100 maps to 400-300 = 100. m_fromScreen undoes the shift before scaling, so it stays the
	 * exact inverse. Zooming out restores the plain fit scale and ignores the tap. The brush goes
	 * 40→10→40. Nothing happens without a photo.
	 */
	public void toggleZoom(PointF mousePos) {
		if (isLoaded())
		{
			isZoom = !isZoom;

            float scale =  isZoom ? m_scale*zoomValue : m_scale;
            m_brushSize =  isZoom ? m_brushSize/zoomValue : m_brushSize*zoomValue;

            PointF newPos = new PointF(mousePos.x*zoomValue, mousePos.y*zoomValue);

            m_toScreen.setScale(scale, scale);
            m_fromScreen.setScale(1.0f/scale, 1.0f/scale);

            if (isZoom)
            {
                PointF offset = new PointF(mousePos.x - newPos.x, mousePos.y - newPos.y);
                m_toScreen.postTranslate(offset.x , offset.y );
                m_fromScreen.preTranslate(-offset.x , -offset.y );
            }

            activity.updateButtons();
			clearMask();
			invalidate();
		}
	}
}
