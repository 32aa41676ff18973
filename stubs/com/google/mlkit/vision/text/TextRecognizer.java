/*
 * STAND-IN for ML Kit's on-device text recognizer: hands the bitmap's pixels to Debian's tesseract
 * (package tesseract-ocr) and builds the blocks and lines from its TSV output, with their boxes in
 * the bitmap's pixels. The task completes on the main thread, failing when tesseract cannot run.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer {

    public Task<Text> process(InputImage image) {
        final TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        final Handler main = new Handler(Looper.getMainLooper());
        final Bitmap bitmap = image.getBitmapInternal();
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] pixels = new int[w * h];
        // ML Kit applies the rotation given to InputImage.fromBitmap before recognizing; this
        // stub's InputImage drops it, so the pixels are read and recognized as stored.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Text text = recognize(pixels, w, h);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            source.setResult(text);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            source.setException(e);
                        }
                    });
                }
            }
        }).start();
        return source.getTask();
    }

    /** Each call runs its own tesseract process, so there is nothing held to release. */
    public void close() {
    }

    private static Text recognize(int[] pixels, int w, int h) throws IOException, InterruptedException {
        File ppm = File.createTempFile("ocr", ".ppm");
        try {
            OutputStream out = new FileOutputStream(ppm);
            out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            byte[] rgb = new byte[w * h * 3];
            for (int i = 0; i < pixels.length; i++) {
                rgb[3 * i] = (byte) (pixels[i] >> 16);
                rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
                rgb[3 * i + 2] = (byte) pixels[i];
            }
            out.write(rgb);
            out.close();
            Process p = new ProcessBuilder("tesseract", ppm.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
            Map<String, Text.Line> lines = new LinkedHashMap<>();
            String row;
            while ((row = reader.readLine()) != null) {
                // level page block par line word left top width height conf text
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty())
                    continue;
                String blockKey = c[2];
                String lineKey = c[2] + "/" + c[3] + "/" + c[4];
                Rect box = new Rect(Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                        Integer.parseInt(c[6]) + Integer.parseInt(c[8]), Integer.parseInt(c[7]) + Integer.parseInt(c[9]));
                Text.Line line = lines.get(lineKey);
                if (line == null) {
                    line = new Text.Line();
                    line.box = box;
                    lines.put(lineKey, line);
                    if (!blocks.containsKey(blockKey))
                        blocks.put(blockKey, new Text.TextBlock());
                    blocks.get(blockKey).lines.add(line);
                } else {
                    // ML Kit's Line also lists its words as elements; here each word is only
                    // appended to the line's text and box.
                    line.text.append(' ');
                    line.box.union(box);
                }
                line.text.append(c[11].trim());
            }
            if (p.waitFor() != 0)
                throw new IOException("tesseract failed with exit code " + p.exitValue());
            List<Text.TextBlock> list = new ArrayList<>(blocks.values());
            return new Text(list);
        } finally {
            ppm.delete();
        }
    }
}
