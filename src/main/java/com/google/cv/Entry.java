/*
 * Turns pointer strokes on a canvas into a letter guess with a single-layer perceptron that holds
 * one weight vector per letter over an 8×8 binary grid. setAlphabet must run first: it sets the
 * letters and sizes the weights, zeroed or read back from the record store "net". train learns
 * from the letters rendered in system fonts, then saves the weights to that store. Strokes build
 * up in the offscreen image drawing, preprocess copies it to temporaryimage, and process
 * classifies that copy with inputs and best.
 */
package com.google.cv;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

public class Entry extends Canvas {
    /**
     * Grid side: inputs yields N*N cells, and w holds N*N weights per letter.
     */
    static final int N = 8;
    public Display display;
    public Image temporaryimage;
    /**
     * Offscreen image the strokes are drawn into; paint only blits it, and clear replaces it with
     * a blank one.
     */
    Image drawing = Image.createImage(getWidth(), getHeight());
    String alphabet;
    /**
     * Weights, letter j at offsets j*N*N up to (j+1)*N*N - 1.
     */
    int[] w;
    int lx, ly;

    protected void paint(Graphics g) {
        g.drawImage(drawing, 0, 0, 0);
    }

    protected void pointerPressed(int x, int y) {
        lx = x;
        ly = y;
        // Draws a zero-length segment so a single tap still leaves a dot.
        pointerDragged(x, y);
    }

    protected void pointerDragged(int x, int y) {
        Graphics g = drawing.getGraphics();
        // Nine lines shifted over a 3×3 pixel block give a stroke about three pixels thick.
        for (int i = 0; i < 9; i++) {
            g.drawLine(lx + i % 3, ly + i / 3, x + i % 3, y + i / 3);
        }
        lx = x;
        ly = y;
        repaint();
    }

    public void setAlphabet(String letters, boolean load) throws Exception {
        alphabet = letters;
        w = new int[letters.length() * N * N];
        if (load) {
            // The store keeps all weights as one record, id 1, of w.length ints; this read assumes
            // it was saved for an alphabet of the same length.
            RecordStore rs = RecordStore.openRecordStore("net", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < w.length; i++) {
                    w[i] = in.readInt();
                }
            }
            rs.closeRecordStore();
        }
    }

    public void train() throws Exception {
        int n = alphabet.length();
        // Six samples per letter: sample k shows letter k % n in font variant k / n.
        int[][] x = new int[n * 6][];
        for (int k = 0; k < x.length; k++) {
            // For k < 6n, k/n/3 is 0 or 1 (plain or bold) and k/n%3*8 is 0, 8 or 16 (medium, small
            // or large size), which gives six style and size pairs.
            Font f = Font.getFont(Font.FACE_SYSTEM, k / n / 3, k / n % 3 * 8);
            Image im = Image.createImage(f.getHeight() * 2, f.getHeight());
            Graphics g = im.getGraphics();
            g.setFont(f);
            g.drawChar(alphabet.charAt(k % n), 0, 0, 0);
            x[k] = inputs(im);
        }
        // Runs whole passes until one has no misclassification or 200 passes are done; errors
        // starts at 1 so the first pass runs.
        for (int pass = 0, errors = 1; pass < 200 && errors > 0; pass++) {
            errors = 0;
            for (int k = 0; k < x.length; k++) {
                int got = best(x[k]);
                if (got != k % n) {
                    errors++;
                    for (int i = 0; i < N * N; i++) {
                        // Perceptron update: the sample's cells are added to the correct letter's
                        // weights and taken from the wrongly winning letter's.
                        w[k % n * N * N + i] += x[k][i];
                        w[got * N * N + i] -= x[k][i];
                    }
                }
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int i = 0; i < w.length; i++) {
            out.writeInt(w[i]);
        }
        RecordStore rs = RecordStore.openRecordStore("net", true);
        // In a new store the first addRecord gets id 1, the id that setAlphabet and later saves
        // use.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(b.toByteArray(), 0, b.size());
        } else {
            rs.setRecord(1, b.toByteArray(), 0, b.size());
        }
        rs.closeRecordStore();
    }

    public void deleteRecord() throws Exception {
        RecordStore.deleteRecordStore("net");
        // Weights go back to zero, so every score ties and best returns index 0 until train runs
        // again.
        setAlphabet(alphabet, false);
    }

    public void reset() {
        temporaryimage = null;
    }

    public void clear() {
        drawing = Image.createImage(getWidth(), getHeight());
        repaint();
    }

    public void preprocess() {
        temporaryimage = Image.createImage(drawing);
    }

    public void process() {
        // Reads the snapshot from preprocess, so that must run first.
        char c = alphabet.charAt(best(inputs(temporaryimage)));
        display.setCurrent(new Alert("", "" + c, null, AlertType.INFO), this);
    }

    /**
     * Returns the index of the letter with the largest dot product; on a tie the lower index wins.
     */
    int best(int[] in) {
        int got = 0, top = Integer.MIN_VALUE;
        for (int j = 0; j < alphabet.length(); j++) {
            int s = 0;
            for (int i = 0; i < N * N; i++) {
                s += w[j * N * N + i] * in[i];
            }
            if (s > top) {
                top = s;
                got = j;
            }
        }
        return got;
    }

    int[] inputs(Image im) {
        int iw = im.getWidth(), ih = im.getHeight(), x0 = iw, y0 = ih, x1 = -1, y1 = -1;
        int[] p = new int[iw * ih], in = new int[N * N];
        im.getRGB(p, 0, iw, 0, 0, iw, ih);
        for (int i = 0; i < p.length; i++) {
            // A pixel is dark when its low (blue) byte is below 128.
            if ((p[i] & 0xFF) < 128) {
                x0 = Math.min(x0, i % iw);
                y0 = Math.min(y0, i / iw);
                x1 = Math.max(x1, i % iw);
                y1 = Math.max(y1, i / iw);
            }
        }
        // No dark pixel leaves x1 at -1; throwing here also avoids a zero divisor below.
        if (x1 < 0) {
            throw new RuntimeException("Nothing drawn");
        }
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xFF) < 128) {
                // Scales the bounding box onto the grid: for a box 10 wide, offset 9 gives 9*8/10
                // = 7, the last column.
                in[(i / iw - y0) * N / (y1 - y0 + 1) * N + (i % iw - x0) * N / (x1 - x0 + 1)] = 1;
            }
        }
        return in;
    }
}
