/*
 * Shows a picture, runs ML Kit text recognition on it, and lets the user pick one recognized line
 * and confirm it. process stores the bitmap and starts recognition, then setResult fills the
 * parallel text and box lists and preselects the line nearest the picture's centre. onDraw fits
 * the bitmap into the view, records the offset and scale it used, and draws every box with its
 * text in bitmap pixels. onTouchEvent inverts that mapping to hit-test taps, so it depends on
 * onDraw having run first. A press and release on the bottom button sends the selected line, or an
 * empty string when none is selected, to the GameListener.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

import java.util.ArrayList;

public class TextDetector2View extends View {
    private Context m_context;
    /**
     * Stays null until setGameListener is called, and while null the button sends nothing.
     */
    private GameListener m_callback = null;
    public interface GameListener {
        public void onEndGame(String str);
    }

    private Bitmap m_bitmap = null;
    /**
     * Parallel lists: entry i of the text list goes with box i here, in bitmap pixels, and
     * m_selectedTextInx indexes both, with -1 for no selection.
     */
    private ArrayList<String> m_res_str = new ArrayList<String>();
    private ArrayList<Rect> m_res_rect = new ArrayList<Rect>();
    private int m_selectedTextInx = -1;
    private Paint m_whitePaint, m_grayPaint;
    private Paint m_fillPaint, m_linePaint, m_txtPaint;

    /**
     * Set to 200 while the confirm button is held down and -1 otherwise; onDraw draws the button
     * pressed at 200.
     */
    private int m_clickInx = -1;
    /**
     * Refreshed from the canvas on each onDraw; the defaults only matter for a touch that comes
     * before the first draw.
     */
    private float m_w = 720, m_h = 1280;
    /**
     * A bitmap point (bx, by) is drawn at (offsetX + bx * scaleX, offsetY + by * scaleY); onDraw
     * sets these values and onTouchEvent undoes them.
     */
    private float m_offsetX = 0, m_offsetY = 0, m_scaleX = 1, m_scaleY = 1;

    public TextDetector2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;

        m_whitePaint = new Paint();
        m_whitePaint.setColor(Color.WHITE);

        m_grayPaint = new Paint();
        ColorMatrix mat=new ColorMatrix();
        mat.setSaturation(0);
        // This call replaces the saturation matrix set above, so the filter multiplies red, green
        // and blue by 0.6 and keeps alpha, darkening a pressed icon.
        mat.set(new float[]{
                0.6f, 0, 0, 0, 0,
                0, 0.6f, 0, 0, 0,
                0, 0, 0.6f, 0, 0,
                0, 0, 0, 1f, 0});
        m_grayPaint.setColorFilter(new ColorMatrixColorFilter(mat));

        m_fillPaint = new Paint();
        m_fillPaint.setColor(Color.BLACK);
        m_linePaint = new Paint();
        m_linePaint.setColor(Color.BLACK);
        m_linePaint.setStyle(Paint.Style.STROKE);
        m_linePaint.setStrokeWidth(3);

        m_txtPaint = new Paint();
        m_txtPaint.setTypeface(Typeface.createFromAsset(m_context.getAssets(), "fonts/db_sharp_x.ttf"));
        m_txtPaint.setColor(0xffd3c67e);
        // drawTextAlign and drawButton overwrite this colour and size each time they draw.
        m_txtPaint.setTextSize(getResources().getDisplayMetrics().density * 32);
    }

    public void setGameListener(GameListener listener) { m_callback = listener; }

    public void process(Bitmap bitmap){
        m_bitmap = bitmap;

        // Rotation 0 because the activity has already turned the bitmap upright.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        TextRecognizer recognizer = TextRecognition.getClient();
        // Recognition runs asynchronously, and the Tasks listeners added without an executor run
        // on the main thread once it ends.
        recognizer.process(image)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text visionText) {
                        setResult(visionText);
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(getContext(), "Scan Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        })
                .addOnCompleteListener(task -> recognizer.close());

        // Draws the new picture right away; the box lists keep their old contents until setResult
        // replaces them.
        invalidate();
    }

    private void setResult(Text visionText) {
        visionText.getText();
        m_res_str.clear();
        m_res_rect.clear();
        m_selectedTextInx = -1;
        // Squared distances are compared, so no square root is needed.
        float minDist = Float.MAX_VALUE;
        for (Text.TextBlock block : visionText.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String lineText = line.getText();
                Rect lineFrame = line.getBoundingBox();

                m_res_str.add(lineText);
                m_res_rect.add(lineFrame);

                // preselect the line closest to the view center, where onDraw centers the bitmap
                float dx = m_bitmap.getWidth() * 0.5f - lineFrame.centerX();
                float dy = m_bitmap.getHeight() * 0.5f - lineFrame.centerY();
                float dist = dx * dx + dy * dy;
                if(dist < minDist){
                    minDist = dist;
                    // The entry just added is the last one in both lists.
                    m_selectedTextInx = m_res_rect.size() - 1;
                }
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float dens = getResources().getDisplayMetrics().density;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_clickInx = -1;
                // Matches the button drawn at the end of onDraw: 160 dp wide and centred, from 80
                // dp to 30 dp above the bottom; at density 2 in a 1080x1920 view that is x 380 to
                // 700 and y 1760 to 1860.
                RectF blank0 = new RectF(m_w * 0.5f - 80 * dens, m_h - 80 * dens, m_w * 0.5f + 80 * dens, m_h - 30 * dens);
                if(blank0.contains(x, y))
                    m_clickInx = 200;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(m_clickInx == 200){
                    m_clickInx = -1;
                    // A cancelled gesture confirms nothing.
                    if(m_callback!=null && event.getAction() == MotionEvent.ACTION_UP)
                        m_callback.onEndGame(m_selectedTextInx==-1?"":m_res_str.get(m_selectedTextInx));
                }
                else {
                    // Converts the touch into bitmap pixels; with offset 0, 555 and scale 0.84375,
                    // view y 960 becomes (960 - 555) / 0.84375 = 480.
                    x = (x - m_offsetX) / m_scaleX;
                    y = (y - m_offsetY) / m_scaleY;

                    // select the nearest line if the touch is within its diagonal
                    float minDist = Float.MAX_VALUE;
                    for(int i = 0; i < m_res_rect.size(); i++){
                        Rect rect = m_res_rect.get(i);

                        float fx = x - rect.centerX();
                        float fy = y - rect.centerY();
                        float dist = fx * fx + fy * fy;
                        // Dividing by the squared diagonal makes a value below 1 mean the touch
                        // lies within one diagonal of the centre: for a 100x20 box the divisor is
                        // 10400, and a touch 50 pixels right of centre gives 2500 / 10400, about
                        // 0.24.
                        dist /= rect.width() * rect.width() + rect.height() * rect.height();

                        // minDist keeps shrinking across all boxes, so the nearest box is chosen
                        // only if it is in range; a tap far from every box keeps the previous
                        // selection.
                        if(dist < minDist){
                            minDist = dist;
                            if(minDist < 1)
                                m_selectedTextInx = i;
                        }
                    }
                }

                invalidate();
                break;
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
        return true;
    }

    /**
     * Sets the shared text paint's colour and its size in dp, then places the text by bit flags: 1
     * keeps cx as the left edge, otherwise 2 right-aligns and no flag centres, while 4 sets the
     * top and 8 the baseline, otherwise centred vertically. With align 0, a 100x20 text at (200,
     * 300) is drawn from x 150 on baseline 310.
     */
    private void drawTextAlign(Canvas canvas, String text, int color, int txtsize, float cx, float cy, int align){
        Rect boundrect = new Rect();
        m_txtPaint.setColor(color);
        float dens = getResources().getDisplayMetrics().density;
        m_txtPaint.setTextSize(txtsize * dens);
        m_txtPaint.getTextBounds(text, 0, text.length(), boundrect);
        if((align & 1) == 0)//alignLeft
            cx -= ((align & 2)!=0?boundrect.width():boundrect.width() * 0.5f);//alignRight : alignHCenter
        if((align & 4) != 0)//aligntop
            cy += boundrect.height();
        else if((align & 8) == 0)//alignBottom : alignVCenter
            cy += boundrect.height() * 0.5f;
        canvas.drawText(text, cx, cy, m_txtPaint);
    }

    /**
     * Draws a filled rectangle, or a rounded one when r is not 0, that turns half transparent when
     * pressed, then centres in it the text alone, the icon alone when text is null, or the icon
     * and text together.
     */
    private void drawButton(Canvas canvas, String text, float ox, float oy, float w, float h, Bitmap bmp, boolean bPress, float r){
        m_fillPaint.setColor(bPress?0x88d3c67e:0xffd3c67e);
        if(r == 0)//rect
            canvas.drawRect(ox, oy, ox + w, oy + h, m_fillPaint);
        else//round
            canvas.drawRoundRect(ox, oy, ox + w, oy + h, r, r, m_fillPaint);
        // draw symbol
        if(bmp == null)
            drawTextAlign(canvas, text, !bPress?0xff000000:0x88000000, 24, ox + w * 0.5f, oy + h * 0.5f, 0);
        else{
             if (text == null)//image
                canvas.drawBitmap(bmp, ox + w * 0.5f - bmp.getWidth() * 0.5f, oy + h * 0.5f - bmp.getHeight() * 0.5f, !bPress?m_whitePaint:m_grayPaint);
            else//image + text
            {
                float dens = getResources().getDisplayMetrics().density;

                //text
                Rect boundrect = new Rect();
                m_txtPaint.setColor(!bPress?0xff000000:0x88000000);
                m_txtPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
                m_txtPaint.getTextBounds(text, 0, text.length(), boundrect);

                //drawIcon
                float wholeWidth = bmp.getWidth()+10*dens + boundrect.width();
                canvas.drawBitmap(bmp, ox + w * 0.5f - wholeWidth * 0.5f, oy+h*0.5f - bmp.getHeight() *0.5f, !bPress?m_whitePaint:m_grayPaint);

                //drawText
                canvas.drawText(text, ox + w * 0.5f - wholeWidth * 0.5f + 10*dens+bmp.getWidth(), oy + h * 0.5f + boundrect.height() * 0.5f, m_txtPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int view_w = canvas.getWidth();
        final int view_h = canvas.getHeight();
        final float dens = getResources().getDisplayMetrics().density;
        m_w = view_w;
        m_h = view_h;
        if(m_bitmap!=null) {
            float dstW = view_w;
            float dstH = view_h;
            float offx, offy;
            // Compares aspect ratios by cross-multiplying: a view wider than the bitmap fits its
            // height with side bars, otherwise its width with bars above and below. A 1280x960
            // bitmap in a 1080x1920 view takes the else branch: scale 1.185, height 810, top
            // offset 555.
            if (view_w * m_bitmap.getHeight() > view_h * m_bitmap.getWidth()) {
                float scale = (float) m_bitmap.getHeight() / (float) (view_h);
                dstW = m_bitmap.getWidth() / scale;
                offx = (view_w - dstW) * 0.5f;
                offy = 0;
            }
            else {
                float scale = (float) m_bitmap.getWidth() / (float) (view_w);
                dstH = m_bitmap.getHeight() / scale;
                offx = 0;
                offy = (view_h - dstH) * 0.5f;
            }

            m_offsetX = offx;
            m_offsetY = offy;
            // The aspect ratio is kept, so both scales come out equal, 0.84375 in the example.
            m_scaleX = dstW / m_bitmap.getWidth();
            m_scaleY = dstH / m_bitmap.getHeight();
            canvas.drawBitmap(m_bitmap, new Rect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight()), new RectF(offx, offy, offx + dstW, offy + dstH), m_whitePaint);

            // Under this transform the boxes, given in bitmap pixels, land on the picture; restore
            // brings back view coordinates for the button.
            canvas.save();
            canvas.translate(m_offsetX, m_offsetY);
            canvas.scale(m_scaleX, m_scaleY);
            for(int i = 0; i < m_res_rect.size(); i++){
                // A copy, so the stored box is not moved by the edits below.
                Rect rect = new Rect(m_res_rect.get(i));
                m_linePaint.setColor(m_selectedTextInx==i?0xffff8888:0xffffffff);
                m_fillPaint.setColor(m_selectedTextInx==i?0xffff8888:0xffffffff);

                // Raises the top by 30 bitmap pixels, so the outline encloses the line plus a
                // label band, and the next lines fill just that band.
                rect.top -= 30;
                canvas.drawRect(rect, m_linePaint);
                rect.bottom = rect.top + 30;
                canvas.drawRect(rect, m_fillPaint);

                // The 8 dp size is further scaled by the canvas transform, so labels shrink or
                // grow with the picture.
                drawTextAlign(canvas, m_res_str.get(i), 0xff000000, 8, rect.centerX(), rect.centerY(), 0);
            }
            canvas.restore();
        }

        // Drawn last, in view coordinates, so it stays on top of the picture at the spot
        // onTouchEvent tests.
        drawButton(canvas, "ตกลง", m_w * 0.5f - 80 * dens, m_h - 80 * dens, 160 * dens, 50 * dens, null, m_clickInx == 200, 0);
    }
}
