/*
 * Draws a signal graph of 5 GHz networks on channels 36 to 64 into a bitmap shown by a zoomable
 * image view. onCreate fills the shared frequency-to-channel map. onCreateView finds the views and
 * registers a one-shot layout listener that builds the four paints. drawGraph is called from
 * outside with a scan list and a size, and renders the baseline, channel labels, dBm scale and one
 * trapezoid per network. All views, paints and the map are static, so whichever instance ran these
 * steps last decides what every drawGraph call uses.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Same graph as the middle band, for the 5 GHz channels 36 to 64. Views and paints are static, so
 * every instance shares them, and the most recently created view is the one drawn into.
 */
public class WifiGraph5LowFragment extends Fragment {

    /**
     * Shown instead of the graph while the paints have not been built yet.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextView disabledText;

    /**
     * Target of every drawGraph call; while it is null, drawGraph returns without doing anything.
     */
    @SuppressLint("StaticFieldLeak")
    private static CustomImageViewWithZoom graphImage;

    /**
     * Translucent fill for the network shapes.
     */
    private static Paint linePaint;

    /**
     * Thin baseline paint; once it is non-null, drawGraph also takes it as the sign that all
     * paints are ready.
     */
    private static Paint axisPaint;

    /**
     * Bold text for channel numbers and SSIDs, also used for the shape outlines.
     */
    private static Paint labelPaint;

    /**
     * Smaller bold text for the dBm scale.
     */
    private static Paint dbmPaint;

    /**
     * Frequency in MHz to channel number, read by drawGraph for the x-axis labels.
     */
    private static Map<Integer,Integer> channelMap;

    /**
     * Per-instance theme read in onCreateView; the layout listener reads it later, when it builds
     * the paints.
     */
    private ThemeColors theme;

    /**
     * Maps a frequency in MHz to an x pixel across a 160 MHz window starting at 5170. With a 1600
     * px wide image, channel 36 (5180) lands at 100 and channel 64 (5320) at 1500. Multiplying
     * before dividing keeps integer division from rounding the offset to zero.
     */
    private int toPixelX(int frequency) {
        return (graphImage.getWidth() * (frequency - 5170)) / 160;
    }

    /**
     * TreeMap keeps keys sorted by frequency, so channel labels are drawn left to right.
     */
    private void initChannelMap() {
        // A new map is assigned on each call, so every instance's onCreate replaces the one all
        // instances share.
        channelMap = new TreeMap<>();
        channelMap.put(5180, 36);
        channelMap.put(5200, 40);
        channelMap.put(5220, 44);
        channelMap.put(5240, 48);
        channelMap.put(5260, 52);
        channelMap.put(5280, 56);
        channelMap.put(5300, 60);
        channelMap.put(5320, 64);
    }

    public static WifiGraph5LowFragment newInstance() {
        return new WifiGraph5LowFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_wifi_graph, container, false);

        theme = NetworkScanner.getInstance(rootView.getContext()).getThemeResources();

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(theme.backgroundColor);

        disabledText = rootView.findViewById(R.id.textViewWifiEnable);
        disabledText.setBackgroundColor(theme.backgroundColor);
        disabledText.setTextColor(theme.secondaryTextColor);
        disabledText.setAlpha(0.38f);

        graphImage = rootView.findViewById(R.id.imageViewWifiGraph);
        graphImage.setBackgroundColor(theme.backgroundColor);

        graphImage.initialize();

        // Paints need the theme and are built once, after the first layout. The listener removes
        // itself so later layouts do not rebuild them. Until it runs, axisPaint stays null and
        // drawGraph shows the disabled text instead of a graph.
        graphImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                graphImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                linePaint = new Paint();
                linePaint.setColor(theme.textColor);
                linePaint.setStrokeWidth(5.0f);
                // The alpha is set after the colour because setColor also replaces the alpha with
                // the colour's own.
                linePaint.setAlpha(50);

                axisPaint = new Paint();
                axisPaint.setColor(theme.secondaryTextColor);
                axisPaint.setStrokeWidth(1.0f);

                labelPaint = new Paint();
                labelPaint.setColor(theme.textColor);
                labelPaint.setTextSize(NetworkScanner.dpToPixels(TypedValue.COMPLEX_UNIT_SP, 10f));
                labelPaint.setFakeBoldText(true);

                dbmPaint = new Paint();
                dbmPaint.setColor(theme.secondaryTextColor);
                dbmPaint.setTextSize(NetworkScanner.dpToPixels(TypedValue.COMPLEX_UNIT_SP, 8f));
                dbmPaint.setFakeBoldText(true);
            }
        });

        return rootView;
    }

    /**
     * Redraws the whole graph into a new bitmap of the given size. Nothing happens before the view
     * exists. Any exception is logged with its message only, and the rest of the drawing is
     * skipped.
     */
    void drawGraph(ArrayList<ScanResult> scanResultList, int width, int height) {
        try {
            if (graphImage != null) {
                // createBitmap throws for a width or height of zero or less; the catch below then
                // only logs it.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                final int textMargin = 5;
                final int bottomMargin = 50;
                // Baseline for the axis, 45 px above the bottom edge. With height 600 it is 555.
                int bottom = height - bottomMargin + textMargin;
                Canvas canvas = new Canvas(bitmap);
                // The bitmap is attached before drawing. The final invalidate makes the view show
                // what was drawn into it.
                graphImage.setImageBitmap(bitmap);
                bitmap.eraseColor(Color.TRANSPARENT);
                if (axisPaint != null) {
                    disabledText.setVisibility(View.INVISIBLE);
                    graphImage.setVisibility(View.VISIBLE);

                    // The baseline spans the full bitmap width at y bottom.
                    canvas.drawLine(width, bottom, 0, bottom, axisPaint);

                    // X positions scale with the view's own width, not the width argument, while y
                    // values use the height argument. With a 1600 px view, channel 40 at 5200
                    // centres on x 300 and channel 48 at 5240 on x 700.
                    for (Integer frequency : channelMap.keySet()) {
                        Integer channel = channelMap.get(frequency);
                        float textWidth = labelPaint.measureText(String.valueOf(channel));
                        // Channel numbers sit 37 px below the baseline, centred on their
                        // frequency.
                        canvas.drawText(String.valueOf(channel), toPixelX(frequency) - (textWidth / 2), bottom + 30 + textMargin + 2, labelPaint);
                    }

                    /**
                     * Draw scale
                     */
                    int subDivisionHeight = bottom / 8;
                    int dbmOffset = 50;
                    // Seven dBm labels, one per eighth of the baseline height, with -90 lowest.
                    // With bottom 555 the step is 69, so -90 sits at y 486 and -30 at y 72. Labels
                    // start 50 px from the right edge.
                    canvas.drawText("-90", width - dbmOffset, bottom - subDivisionHeight, dbmPaint);
                    canvas.drawText("-80", width - dbmOffset, bottom - (subDivisionHeight * 2), dbmPaint);
                    canvas.drawText("-70", width - dbmOffset, bottom - (subDivisionHeight * 3), dbmPaint);
                    canvas.drawText("-60", width - dbmOffset, bottom - (subDivisionHeight * 4), dbmPaint);
                    canvas.drawText("-50", width - dbmOffset, bottom - (subDivisionHeight * 5), dbmPaint);
                    canvas.drawText("-40", width - dbmOffset, bottom - (subDivisionHeight * 6), dbmPaint);
                    canvas.drawText("-30", width - dbmOffset, bottom - (subDivisionHeight * 7), dbmPaint);

                    /**
                     * Draw signal graph
                     */
                    for (int i = 0; i < scanResultList.size(); i++) {
                        ScanResult scanResult = scanResultList.get(i);
                        AppLogger.writeLog("WifiGraph5LowFragment.refreshGraph", "5 GHz (Low) " + scanResult.frequency);

                        // Default span is 20 MHz, the frequency ±10.
                        int left = toPixelX(scanResult.frequency - 10);
                        // For 5200 on a 1600 px view this spans x 200 to 400.
                        int right = toPixelX(scanResult.frequency + 10);

                        // channelWidth and centerFreq0 exist on ScanResult only from API 23. Below
                        // that, every network is drawn 20 MHz wide.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            // Any other channel width, 80 and 160 MHz included, keeps the 20 MHz
                            // span set above.
                            if (scanResult.channelWidth == ScanResult.CHANNEL_WIDTH_40MHZ) {
                                // A 40 MHz network whose centre equals its primary frequency is
                                // drawn from frequency-10 to frequency+30.
                                if (scanResult.frequency == scanResult.centerFreq0) {
                                    AppLogger.writeLog("WifiGraph5LowFragment.refreshGraph", "5 GHz (Low) " + scanResult.frequency + " = " + scanResult.centerFreq0);
                                    // Primary 5180 with centre 5180 gives 5170 to 5210, which is x
                                    // 0 to 400 on a 1600 px view.
                                    left = toPixelX(scanResult.frequency - 10);
                                    right = toPixelX(scanResult.frequency + 20 + 10);
                                } else {
                                    AppLogger.writeLog("WifiGraph5LowFragment.refreshGraph", "5 GHz (Low) " + scanResult.frequency + " != " + scanResult.centerFreq0);
                                    // Otherwise centerFreq0 is the middle of the 40 MHz block,
                                    // which reaches 20 MHz to each side. Primary 5200 with
                                    // centre 5190 gives 5170 to 5210.
                                    if (scanResult.frequency > scanResult.centerFreq0){
                                        left = toPixelX(scanResult.centerFreq0 - 20);
                                        right = toPixelX(scanResult.frequency + 10);
                                    } else {
                                        if (scanResult.frequency < scanResult.centerFreq0) {
                                            // Primary 5180 with centre 5190 also gives 5170 to
                                            // 5210.
                                            left = toPixelX(scanResult.frequency - 10);
                                            right = toPixelX(scanResult.centerFreq0 + 20);
                                        }
                                    }
                                }
                            }
                        }

                        // score is the y of the top edge, computed against the same baseline.
                        int score = NetworkScanner.calculateSignalScore(scanResult.level, bottom);
                        // The span is in pixels, after toPixelX.
                        int span = (right - left);
                        // The top edge is the middle half of the span. Left 100 and right 300 give
                        // span 200, px 150 and py 250.
                        int px = left + (span / 4);
                        int py = right - (span / 4);

                        // Outlines use labelPaint, whose stroke width is never set, so they are
                        // drawn as hairlines.
                        canvas.drawLine(left, bottom, px, score, labelPaint);

                        // The paint's default fill style fills each path as if it were closed. So
                        // path1 is the triangle under the left edge, path2 the rectangle under the
                        // top and path3 the triangle under the right edge.
                        Path path1 = new Path();
                        path1.moveTo(left, bottom);
                        path1.lineTo(left, bottom);
                        path1.lineTo(px, score);
                        path1.lineTo(px, bottom);
                        path1.lineTo(left, bottom);

                        float textWidth = labelPaint.measureText(String.valueOf(scanResult.SSID));
                        // SSID centred over the top edge, textMargin px above it.
                        canvas.drawText(scanResult.SSID, px + ((py - px) / 2) - (textWidth / 2), score - textMargin, labelPaint);

                        canvas.drawLine(px, score, py, score, labelPaint);

                        Path path2 = new Path();
                        path2.moveTo(px, score);
                        path2.lineTo(px, score);
                        path2.lineTo(py, score);
                        path2.lineTo(py, bottom);
                        path2.lineTo(px, bottom);

                        canvas.drawLine(py, score, right, bottom, labelPaint);

                        Path path3 = new Path();
                        path3.moveTo(py, score);
                        path3.lineTo(py, score);
                        path3.lineTo(right, bottom);
                        path3.lineTo(right, bottom);
                        path3.lineTo(py, bottom);

                        // Filled after the outlines, with alpha 50, so overlapping networks stay
                        // visible.
                        canvas.drawPath(path1, linePaint);
                        canvas.drawPath(path2, linePaint);
                        canvas.drawPath(path3, linePaint);
                    }

                    graphImage.invalidate();

                } else {
                    disabledText.setVisibility(View.VISIBLE);
                    graphImage.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            AppLogger.writeLog("WifiGraph5LowFragment.refreshGraph ERROR:", ex.getMessage());
        }
    }

    /**
     * Fills channelMap. drawGraph iterates it without a null check, so this must run before any
     * draw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initChannelMap();
    }
}
