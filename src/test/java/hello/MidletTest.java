/*
 * Starts the headless MicroEmulator MIDlet with an in-memory record store, draws strokes through
 * the emulator's pointer events and reads the alert text each command leaves. The tests run in
 * name order, so the weights trained or reset by one carry into the next, and exit runs last.
 */
package hello;

import static org.junit.Assert.*;

import java.util.concurrent.FutureTask;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
    /**
     * Stroke quadruples (x1, y1, x2, y2): T is a bar plus a stem, X is two diagonals.
     */
    static final int[] T = {99, 99, 169, 99, 134, 99, 134, 169}, X = {9, 9, 99, 99, 99, 9, 9, 99};
    static Midlet m;

    @BeforeClass
    public static void start() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "hello.Midlet"});
        m = Midlet.m;
    }

    static String run(Command c, int... xy) throws Exception {
        m.display.setCurrent(m.sm);
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < xy.length; i += 4) {
            d.pointerPressed(xy[i], xy[i + 1]);
            // The pause separates press and drag so the drag is not sent at the same moment.
            Thread.sleep(50);
            d.pointerDragged(xy[i + 2], xy[i + 3]);
        }
        // Runs the command on the display's event thread, and get waits until it has run.
        FutureTask<?> f = new FutureTask<>(() -> m.commandAction(c, m.sm), null);
        m.display.callSerially(f);
        f.get();
        // Joins any running thread whose class is nested in Midlet, so work that command started
        // is done before the result is read.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == Midlet.class) {
                t.join();
            }
        }
        Object a = m.display.getCurrent();
        return a instanceof Alert ? ((Alert) a).getString() : null;
    }

    @Test
    public void recognizeNamesLearnedLetters() throws Exception {
        // With nothing drawn the command still leaves an alert.
        assertNotNull(run(m.recognize));
        assertEquals("Т", run(m.recognize, T));
        assertEquals("Х", run(m.recognize, X));
    }

    @Test
    public void resetClearsDrawing() throws Exception {
        run(m.reset, T);
        assertEquals("Х", run(m.recognize, X));
    }

    @Test
    public void resetNetForgetsUntilTraining() throws Exception {
        run(m.resetnet);
        assertNotEquals("Т", run(m.recognize, T));
        // The store is already deleted, so a second reset reports the exception in its alert.
        assertTrue(run(m.resetnet).contains("RecordStoreNotFoundException"));
        run(m.train);
        assertEquals("Т", run(m.recognize, T));
    }

    @Test
    public void zExitReturnsToLauncher() throws Exception {
        run(m.exit);
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }
}
