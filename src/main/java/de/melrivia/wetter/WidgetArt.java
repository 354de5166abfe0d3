/*
 * Paints the weather widget into one bitmap. render picks the background from the weather kind and
 * the day flag. It moves a y position down the left side for place, temperature with its mark,
 * condition, feels-like, sun bar and up to four hour columns. It stacks the day details in a right
 * column and pins the rain text to the bottom. Parts whose flag is off or whose value is null are
 * skipped.
 */
package de.melrivia.wetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Zeichnet das Wetter-Widget als ein Bild: Hintergrund nach Wetterlage und Tageszeit, Ort,
 * Temperatur, Tagesdetails, Sonnenlauf, Stundenliste und Regentext. Gezeichnet wird nur, was
 * das Modell enthält; Schriftgrössen folgen der Bildgrösse.
 */
public class WidgetArt {

    /** Eine Stunde der Stundenliste. */
    static class HourSlot {
        String label;
        int code;
        /**
         * Chooses the day or the night color of the clear-sky mark.
         */
        boolean day;
        String temp;
    }

    /** Was WetterWidget.buildModel aus der Vorhersage füllt; nicht gesetzte Teile bleiben leer. */
    static class Model {
        int wxCode;
        boolean isDay = true;
        String temp, feels, cond, city, hiLo;
        boolean showFeels, showCond, showHiLo;
        boolean wantHum, wantWind, wantUv, wantPrecip;
        String humVal, windVal, precipVal;
        boolean wantSun;
        /**
         * Epoch milliseconds; drawSun places the now dot by where nowMs lies between sunrise and
         * sunset.
         */
        long sunriseMs, sunsetMs, nowMs;
        String sunriseStr, sunsetStr;
        HourSlot[] hours;
        boolean wantHourly;
        boolean wantRain;
        String rainText;
    }

    private static final int TEXT = 0xFFFFFFFF, TEXT_DIM = 0xFFDDE6F2;

    static Bitmap render(Context c, int w, int h, Model m) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawColor(background(m.wxCode, m.isDay));
        // Grundgrösse: so gewählt, dass alle Zeilen in die Höhe und die Spalten in die Breite passen.
        float ts = Math.min(h / 15f, w / 16f), pad = ts * 0.8f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // For a 900x540 bitmap, ts = min(36, 56.25) = 36 and pad = 28.8, so the first baseline is
        // at 64.8.
        float y = pad + ts;
        if (m.city != null) text(cv, p, m.city, pad, y, ts, TEXT, Paint.Align.LEFT);
        // Every step moves y even when its part is missing, so the rows stay in fixed places.
        y += ts * 2.6f;
        if (m.temp != null) {
            p.setFakeBoldText(true);
            float tw = text(cv, p, m.temp, pad, y, ts * 2.4f, TEXT, Paint.Align.LEFT);
            // The shared Paint keeps fake bold, so it is switched off before the next text.
            p.setFakeBoldText(false);
            // The mark is placed after the temperature, offset by the temperature's measured
            // width.
            mark(cv, p, pad + tw + ts * 1.4f, y - ts * 0.8f, ts * 0.8f, m.wxCode, m.isDay);
        }
        y += ts * 1.2f;
        if (m.showCond && m.cond != null) text(cv, p, m.cond, pad, y, ts, TEXT, Paint.Align.LEFT);
        y += ts * 1.1f;
        if (m.showFeels && m.feels != null) text(cv, p, m.feels, pad, y, ts * 0.85f, TEXT_DIM, Paint.Align.LEFT);

        // Rechte Spalte: Tagesdetails, unter dem Zahnrad beginnend.
        float ry = pad + ts * 2.2f, rx = w - pad;
        // Null entries are skipped below, so the shown details close up without gaps.
        String[] details = {
                m.showHiLo ? m.hiLo : null,
                m.wantHum && m.humVal != null ? "Feuchte " + m.humVal : null,
                m.wantWind && m.windVal != null ? "Wind " + m.windVal : null,
                m.wantPrecip ? m.precipVal : null };
        for (String d : details) {
            if (d == null) continue;
            text(cv, p, d, rx, ry, ts * 0.85f, TEXT_DIM, Paint.Align.RIGHT);
            ry += ts * 1.1f;
        }

        y += ts * 1.5f;
        if (m.wantSun) drawSun(cv, p, m, pad, w - pad, y, ts);

        y += ts * 1.2f;
        if (m.wantHourly && m.hours != null) {
            // Four equal columns: with width 900 and pad 28.8, each column is 210.6 wide and the
            // first center lies at 134.1.
            float col = (w - 2 * pad) / 4f;
            for (int i = 0; i < m.hours.length && i < 4; i++) {
                HourSlot s = m.hours[i];
                float cx = pad + col * (i + 0.5f);
                text(cv, p, s.label, cx, y + ts * 0.8f, ts * 0.8f, TEXT_DIM, Paint.Align.CENTER);
                mark(cv, p, cx, y + ts * 1.6f, ts * 0.45f, s.code, s.day);
                text(cv, p, s.temp, cx, y + ts * 3f, ts * 0.85f, TEXT, Paint.Align.CENTER);
            }
        }

        if (m.wantRain && m.rainText != null)
            text(cv, p, m.rainText, pad, h - pad, ts * 0.9f, TEXT, Paint.Align.LEFT);
        return bmp;
    }

    /** Zeichnet eine Zeile und gibt ihre Breite zurück. */
    private static float text(Canvas cv, Paint p, String s, float x, float y, float size, int color,
                              Paint.Align align) {
        // Style, size, color and alignment are reset because the Paint is shared. The returned
        // width is the full text advance whatever the alignment.
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(size);
        p.setColor(color);
        p.setTextAlign(align);
        cv.drawText(s, x, y, p);
        return p.measureText(s);
    }

    /** Sonnenauf- und -untergang mit einer Linie dazwischen und einem Punkt für jetzt. */
    private static void drawSun(Canvas cv, Paint p, Model m, float left, float right, float y, float ts) {
        float size = ts * 0.8f;
        // The line runs from half a ts after the sunrise text to half a ts before the sunset text.
        float a = left + text(cv, p, m.sunriseStr, left, y, size, TEXT_DIM, Paint.Align.LEFT) + ts * 0.5f;
        float b = right - text(cv, p, m.sunsetStr, right, y, size, TEXT_DIM, Paint.Align.RIGHT) - ts * 0.5f;
        float ly = y - size * 0.35f;
        p.setColor(0x80FFFFFF);
        p.setStrokeWidth(Math.max(1f, ts * 0.08f));
        cv.drawLine(a, ly, b, ly, p);
        // Sunrise 6:00, sunset 18:00 and now 9:00 give 0.25. Outside daylight the value clamps to
        // 0 or 1, and a sunset that is not after sunrise gives 0.
        float f = m.sunsetMs > m.sunriseMs
                ? (float) (m.nowMs - m.sunriseMs) / (m.sunsetMs - m.sunriseMs) : 0f;
        f = Math.max(0f, Math.min(1f, f));
        p.setColor(0xFFFFD54F);
        cv.drawCircle(a + (b - a) * f, ly, ts * 0.3f, p);
    }

    /** Kreis in der Farbe der Wetterlage; bei Regen und Schnee mit Tropfen darunter. */
    private static void mark(Canvas cv, Paint p, float x, float y, float r, int code, boolean day) {
        int k = kind(code);
        int[] colors = { day ? 0xFFFFD54F : 0xFFE0E6F0, 0xFFB0BCCB, 0xFFCFD4DA, 0xFF90A4BE,
                0xFFFFFFFF, 0xFFFFB300 };
        p.setStyle(Paint.Style.FILL);
        p.setColor(colors[k]);
        cv.drawCircle(x, y, r, p);
        // Kinds 3 and 4 get three slanted strokes below the circle, at -0.6, 0 and 0.6 r, in
        // different colors for rain and snow.
        if (k == 3 || k == 4) {
            p.setColor(k == 3 ? 0xFF64B5F6 : 0xFFFFFFFF);
            p.setStrokeWidth(Math.max(1f, r * 0.2f));
            for (int i = -1; i <= 1; i++)
                cv.drawLine(x + i * r * 0.6f, y + r * 1.1f, x + i * r * 0.6f - r * 0.2f, y + r * 1.6f, p);
        }
    }

    /** 0 klar, 1 wolkig, 2 Nebel, 3 Regen, 4 Schnee, 5 Gewitter (WMO-Codes). */
    private static int kind(int code) {
        // The checks run in order, and anything unmatched counts as cloudy. For example, 2, 3 or
        // 90 give 1, 63 gives 3 and 96 gives 5.
        if (code <= 1) return 0;
        if (code == 45 || code == 48) return 2;
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return 3;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return 4;
        if (code >= 95) return 5;
        return 1;
    }

    private static int background(int code, boolean day) {
        int k = kind(code);
        // At night, clear and cloudy share one night color; other kinds keep their color day and
        // night, so code 61 gives colors[3].
        if (!day && k <= 1) return 0xFF0F1B33;
        int[] colors = { 0xFF2F7BD8, 0xFF4A607A, 0xFF6B7480, 0xFF34455E, 0xFF5C7A99, 0xFF3B2F55 };
        return colors[k];
    }
}
