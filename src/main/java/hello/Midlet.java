/*
 * Shows an Entry screen, trains it at startup behind an alert, then runs menu commands on it.
 * startApp builds the commands, runs setAlphabet, train, reset and clear, and then shows sm again.
 * commandAction copies the pressed command into the shared field cmd and starts a thread that acts
 * on that copy. Any exception is shown over sm as a five-second alert.
 */
package hello;

import com.google.cv.Entry;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener {
    /**
     * Only recognize is built here; the other commands are created in startApp. cmd passes the
     * pressed command to the worker thread.
     */
    Command cmd, exit, process, recognize = new Command("Recognize", Command.OK, 0);
    Command train, reset, resetnet;
    /**
     * Set to this instance at the start of startApp.
     */
    public static Midlet m;

    Display display;
    Entry sm;

    public void startApp() {
        m = this;
        train = new Command("Training", Command.OK, 0);
        reset = new Command("Reset", Command.OK, 0);
        resetnet = new Command("ResetNet", Command.OK, 0);
        exit = new Command("Exit", Command.BACK, 0);

        display = Display.getDisplay(this);
        display.setCurrent(sm = new Entry());
        sm.display = display;

        sm.addCommand(exit);
        sm.addCommand(recognize);
        sm.addCommand(train);
        sm.addCommand(reset);
        sm.addCommand(resetnet);
        sm.setCommandListener(this);


        try {
            Alert alert = new Alert("", "Learning in progress", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            // The alert stays up until training ends.
            display.setCurrent(alert, sm);
            // Training runs on startApp's own thread, so the FOREVER alert stays up until the
            // setCurrent(sm) call below replaces it.
            sm.setAlphabet("АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ", true);
            sm.train();
            sm.reset();
            sm.clear();
            display.setCurrent(sm);
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            // On failure the alert shows the exception text for 5000 ms and then returns to sm.
            Alert alert = new Alert("", e.toString(), null, AlertType.INFO);
            alert.setTimeout(5000);
            display.setCurrent(alert, sm);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Each press starts its own thread, so the long Entry calls do not block the event thread, and
     * two presses may run at once.
     */
    public void commandAction(Command c, Displayable d) {
        cmd = c;
        new Thread() {
            // Read when the thread object is built inside commandAction, so a later press that
            // changes cmd does not affect this thread.
            Command c=cmd;
            public void run() {
                try {
                    if (c == train) {
                        sm.train();
                        sm.reset();
                        sm.clear();
                    }
                    if (c == resetnet) {
                        sm.deleteRecord();
                        sm.reset();
                        sm.clear();
                    }
                    if (c == reset) {
                        sm.reset();
                        sm.clear();
                    }
                    if (c == recognize) {
                        try {
                            System.out.println("request recognise");
                            // preprocess runs only when no temporary image is held yet.
                            if (sm.temporaryimage == null) {
                                sm.preprocess();
                            }
                            sm.process();
                            sm.reset();
                            sm.clear();
                            System.out.println("finished recognise");
                        } catch (Exception ex2) {
                            // Resets before rethrowing so the outer handler can show the alert;
                            // clear is skipped on this path.
                            sm.reset();
                            ex2.printStackTrace();
                            throw ex2;
                        }
                    } else if (c == exit) {
                        notifyDestroyed();
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                    e.printStackTrace();
                    Alert alert = new Alert("", e.toString(), null, AlertType.INFO);
                    alert.setTimeout(5000);
                    display.setCurrent(alert, sm);
                }
            }
        }.start();
    }
}
