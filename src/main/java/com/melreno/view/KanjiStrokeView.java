/*
 * Draws a kanji's stroke order as a row of square panels, one per stroke, with red dots at stroke
 * start points. setKanji reads the asset file for a code point, one path string per line, and
 * parses its M/m move and C/c cubic commands with StrokePathTokenizer. From these it builds three
 * paths in 109-unit document space, shifting each panel 109 units further right. onDraw scales
 * everything to drawSize, and onMeasure makes the view strokeCount panels wide. Nothing is shown
 * until setKanji is called, since strokeCount starts at 0 and the view then measures zero wide.
 */
package com.melreno.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melreno.R;
import com.melreno.util.StrokePathTokenizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/** A custom View that draws the stroke order of a kanji, one panel per stroke */
@SuppressLint("DefaultLocale")
public class KanjiStrokeView extends View {    
    /**
     * Tag for log messages from this view.
     */
    public static final String TAG = "KanjiStrokeGroup";
    
    // drawing settings
    private static final float DOC_SIZE = 109f;
    /**
     * Radius of a start-point dot, in document units rather than pixels.
     */
    private static final float MARK_RADIUS = 5f;
    private static final float SEPARATOR_WIDTH = 3f;
    private static final float STROKE_WIDTH = 3f;
    /**
     * Pixel size of one square panel; onDraw maps the 109 document units onto this.
     */
    private float drawSize;
    /**
     * Separators are drawn in the background color, so they read as gaps between panels.
     */
    private int bgColor;
    
    // assets directory to extract stroke data
    public static final String STROKE_DIR = "kanjivg";
    
    /**
     * Vertical lines between neighbouring panels.
     */
    private Path separatorPath = new Path();
    /**
     * Strokes of all panels combined, with each panel's x offset already applied.
     */
    private Path strokePath = new Path();
    /**
     * Start-point dots of all panels, offset like the strokes.
     */
    private Path markPath = new Path();
    
    /**
     * Number of panels; onMeasure derives the view width from it.
     */
    private int strokeCount = 0;
    
    private Paint separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    public KanjiStrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        Resources resources = context.getResources();
        drawSize = resources.getDimension(R.dimen.stroke_draw_size);
        bgColor = resources.getColor(R.color.stroke_view_background);
        
        separatorPaint.setStrokeWidth(SEPARATOR_WIDTH);
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setColor(bgColor);
        
        strokePaint.setStrokeWidth(STROKE_WIDTH);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);
        
        markPaint.setColor(Color.RED);
        markPaint.setStyle(Paint.Style.FILL);
        
        setDrawingCacheEnabled(true);
    }

    /**
     * Takes a Unicode code point and rebuilds all three paths for it. It throws a RuntimeException
     * if the stroke asset cannot be read.
     */
    public void setKanji(int unicode){
        // clear previously held path
        strokePath.rewind();
        markPath.rewind();
        separatorPath.rewind();
        
        // get strokes
        List<String> svgStrokes = getRawStrokes(unicode);
        
        StrokePathTokenizer st = new StrokePathTokenizer();
        char type;
        // Each line of the asset is one stroke, so each line becomes one panel.
        strokeCount = svgStrokes.size();
        float x1, y1, x2, y2;
        // This local path shadows the field and is never rewound inside the loop, so it builds up:
        // panel i holds strokes 0 through i.
        Path strokePath = new Path();
        // This local path is rewound after each stroke, so each panel marks only the start of its
        // own newest stroke.
        Path markPath = new Path();

        // carve out the path; each panel shows all strokes drawn so far
        for(int i = 0; i < strokeCount; i++){
            st.setString(svgStrokes.get(i));

            while(st.hasNext()){
                type = st.nextChar();

                if(type == 'M' || type == 'm'){
                    x1 = st.nextFloat();
                    y1 = st.nextFloat();

                    markPath.addCircle(x1, y1, MARK_RADIUS, Direction.CW);

                    if(type == 'M')
                        strokePath.moveTo(x1, y1);
                    if(type == 'm')
                        strokePath.rMoveTo(x1, y1);
                }

                if(type == 'C' || type == 'c'){
                    x1 = st.nextFloat();
                    y1 = st.nextFloat();
                    x2 = st.nextFloat();
                    y2 = st.nextFloat();
                    float x3 = st.nextFloat();
                    float y3 = st.nextFloat();
                    
                    // Uppercase commands use absolute coordinates; lowercase ones are relative to
                    // the current point.
                    if(type == 'C')
                        strokePath.cubicTo(x1, y1, x2, y2, x3, y3);

                    if(type == 'c')
                        strokePath.rCubicTo(x1, y1, x2, y2, x3, y3);
                }
            }

            // Shifts the panel right by i panel widths, e.g. stroke index 2 is moved 218 units.
            this.strokePath.addPath(strokePath, i * DOC_SIZE, 0);
            this.markPath.addPath(markPath, i * DOC_SIZE, 0);
            
            markPath.rewind();
        }
        
        // add the separators
        for(int i = 0; i < strokeCount - 1; i++){
            // Each separator sits one unit inside panel i's right edge and spans its full height,
            // e.g. i=0 draws x=108 from y=0 to 109. There are strokeCount-1 of them.
            separatorPath.moveTo((i + 1) * DOC_SIZE - 1, 0);
            separatorPath.rLineTo(0, DOC_SIZE);
        }

        // The view must be redrawn, and it also needs a new layout because its width depends on
        // strokeCount.
        invalidate();
        requestLayout();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Maps document units to pixels, e.g. drawSize 218 gives scale 2.
        float scale = drawSize / DOC_SIZE;
        canvas.scale(scale, scale);

        // Separators are drawn first, then strokes, then the dots on top.
        canvas.drawPath(separatorPath, separatorPaint);
        canvas.drawPath(strokePath, strokePaint);
        canvas.drawPath(markPath, markPaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // The size from super is replaced by a fixed one that ignores the parent's specs, e.g. 5
        // strokes at drawSize 100 give 500 by 100.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int)(strokeCount * drawSize), (int)drawSize);
    }
    
    private List<String> getRawStrokes(int unicode) {
        List<String> stringList = new LinkedList<String>();
        // The code point is zero-padded to five decimal digits, e.g. 0x4E00 (19968) reads
        // "kanjivg/19968.txt".
        String unicodeFile = String.format("%s/%05d.txt", STROKE_DIR, unicode);
        BufferedReader reader = null;
        // The exception is held so the reader is closed before it is rethrown.
        IOException exception = null;

        try {
            InputStream inputStream = getContext().getAssets().open(unicodeFile);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            
            String line = reader.readLine();
            while(line != null){
                stringList.add(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            exception = e;
        }
        
        // close reader
        finally{
            // The reader stays null when opening the asset failed, so there is nothing to close.
            if(reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    // A failure on close is only logged and does not replace the read result.
                    Log.e(TAG, e.getMessage(), e);
                }
        }
        
        // rethrow exceptions
        if(exception != null) {
            Log.e(TAG, exception.getMessage(), exception);
            // Wrapped as unchecked, so a missing or unreadable asset propagates out of setKanji.
            throw new RuntimeException(exception);
        }
        
        // An empty file yields an empty list, which leaves strokeCount at 0 and the view zero
        // wide.
        return stringList;
    }
    
}
