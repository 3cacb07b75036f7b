/*
 * Runs the application as a few worker threads that share static state, one instance per task id:
 * task 2 starts up, task 0 drives painting and per-frame updates, task 1 delivers queued messages
 * to the controller, task 3 resumes after a pause and task 4 shuts down. handleCommand turns
 * platform commands into a phase state machine that pauses and resumes the two loops, and
 * startShutdown stops them. Screens set with setScreen are picked up by the paint loop between
 * frames. postMessage hands work to the message loop, and isProcessed tells a caller when it has
 * run. Record-store and clip helpers sit alongside.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMain implements Runnable {

    public static MIDlet midlet;

    public static GameCanvas canvas;

    public static GameController controller;

    public static Widget currentScreen = null;

    private static Widget pendingScreen = null;

    /**
     * State of each task by id: 1 stopped, 2 running, 3 asked to stop. The array is also the lock
     * for state changes.
     */
    private static int[] taskStates = new int[5];

    private final int taskId;

    /**
     * Holds Object[3] entries of type, id and data. It is created by the startup task, so
     * postMessage cannot be used before startup has run.
     */
    private static Vector messageQueue;

    private static int messageCounter = 0;

    private static int lastProcessedId = 0;

    /**
     * Lifecycle phase. 1 is before startup, 2 running, 3 paused (loops 0 and 1 sleep), 4 resume
     * pending, 5 resuming inside the controller, 6 paused again while a resume was pending, and 7
     * shutting down.
     */
    private static int phase = 1;

    /**
     * Commands 11 and 12 are ignored unless this is 1.
     */
    public static int dispatchEnabled = 1;

    /**
     * Each instance starts its own thread at once, so constructing one is how a task is launched.
     */
    private GameMain(int taskId) {
        this.taskId = taskId;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Command 1 starts the startup task. Commands 2 and 12 pause: in phase 2 the controller is
     * told and the loops stop, and in phase 4 the pending resume is cancelled by moving to phase
     * 6. Commands 3 and 11 resume: from phase 3 a delayed resume task starts, and from phase 6 the
     * pending one is re-armed.
     */
    public static final void handleCommand(int command) {
        if ((command == 11 || command == 12) && dispatchEnabled != 1) {
            return;
        }
        switch (command) {
            case 1:
                new GameMain(2);
                return;
            case 2:
            case 12:
                if (phase == 2) {
                    controller.handleKey(2);
                    phase = 3;
                    return;
                } else if (phase == 4) {
                    phase = 6;
                    return;
                } else {
                    return;
                }
            case 3:
            case 11:
                if (phase == 3) {
                    phase = 4;
                    new GameMain(3);
                    return;
                } else if (phase == 6) {
                    phase = 4;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Synchronized so each message gets a distinct, increasing id. The returned id is what
     * isProcessed checks later.
     */
    public static final synchronized int postMessage(int type, Object data) {
        messageCounter++;
        Object[] message = new Object[3];
        message[0] = new Integer(type);
        message[1] = new Integer(messageCounter);
        message[2] = data;
        messageQueue.addElement(message);
        return messageCounter;
    }

    /**
     * Ids are handed out from 1 upward and consumed in order, so any id up to the last handled one
     * counts as done, including -1 and 0.
     */
    public static final boolean isProcessed(int id) {
        return id <= lastProcessedId;
    }

    public static final void setScreen(Widget screen) {
        pendingScreen = screen;
    }

    public static final Widget getCurrentScreen() {
        return currentScreen;
    }

    public static final void startShutdown() {
        phase = 7;
        new GameMain(4);
    }

    public final void run() {
        try {
            synchronized (taskStates) {
                // A task that was asked to stop before its thread got here exits without running.
                if (taskStates[this.taskId] == 3) {
                    return;
                }
                taskStates[this.taskId] = 2;
            }
            long lastTime;
            if (this.taskId == 2) {
                // The queue and screen size must exist before the tables are built and before tasks 0 and 1
                // start.
                messageQueue = new Vector(5);
                canvas = new GameCanvas();
                Display.getDisplay(midlet).setCurrent(canvas);
                Widget.screenWidth = canvas.getWidth();
                Widget.screenHeight = canvas.getHeight();
                ResourceManager.initTables();
                LayoutConstants.initStorage();
                // All five states are reset to stopped here; tasks 0 and 1 then mark themselves
                // running as they start.
                for (int i = 0; i < 5; i++) {
                    taskStates[i] = 1;
                }
                new GameMain(0);
                new GameMain(1);
                controller = new GameController();
                phase = 2;
                controller.handleKey(1);
            } else if (this.taskId == 3) {
                // The 700 ms delay lets a pause that arrives right after a resume cancel it. Phase
                // 6 at this point means the resume is dropped and the loops stay paused.
                Thread.sleep(700);
                if (phase == 4) {
                    phase = 5;
                    try {
                        controller.handleKey(3);
                    } catch (Throwable t) {
                    }
                    phase = 2;
                } else {
                    phase = 3;
                }
            } else if (this.taskId == 4) {
                try {
                    synchronized (taskStates) {
                        // Every running task is asked to stop; loops 0 and 1 see this on their
                        // next pass.
                        int i = 0;
                        while (i < 5) {
                            if (taskStates[i] == 2) {
                                taskStates[i] = 3;
                            }
                            i++;
                        }
                    }
                    try {
                        controller.handleKey(4);
                    } catch (Throwable t) {
                    }
                    // This task marks itself stopped so the wait below only waits on the others.
                    taskStates[4] = 1;
                    // Wait up to 1.5 s for the other tasks to stop
                    boolean busy = true;
                    long startTime = System.currentTimeMillis();
                    // Polls every 100 ms until all five states read stopped or 1500 ms have
                    // passed, then goes on either way.
                    while (busy && System.currentTimeMillis() - startTime < 1500) {
                        busy = false;
                        for (int i = 0; i < 5; i++) {
                            busy = busy || taskStates[i] != 1;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException interruptedException) {
                        }
                    }
                } catch (Throwable t) {
                }
                // Reached even if the controller call or the wait threw.
                midlet.notifyDestroyed();
            } else if (this.taskId == 0) {
                lastTime = System.currentTimeMillis();
                // The loop runs while the state stays 2; task 4 ends it by setting 3.
                while (taskStates[this.taskId] == 2) {
                    while (phase == 3) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException interruptedException) {
                        }
                    }
                    if (currentScreen != null) {
                        canvas.repaint();
                        canvas.serviceRepaints();
                        long elapsed = System.currentTimeMillis() - lastTime;
                        // Caps the frame step, so after a 2000 ms stall update receives 500.
                        if (elapsed > 500) {
                            elapsed = 500;
                        }
                        lastTime = System.currentTimeMillis();
                        currentScreen.update((int) elapsed);
                    } else {
                        // Keeps the clock current while no screen is shown, so the first frame of
                        // a new screen does not get a large step.
                        lastTime = System.currentTimeMillis();
                    }
                    // Screen changes are applied only here, between frames, so a screen set from
                    // another thread never swaps in mid-paint. The soft key labels and canvas mode
                    // follow the new screen, and the screen is reset.
                    if (currentScreen != pendingScreen) {
                        currentScreen = pendingScreen;
                        for (int i = 0; i < 2; i++) {
                            canvas.setSoftKey(currentScreen != null ? currentScreen.texts[i] : null, i);
                        }
                        if (currentScreen != null) {
                            canvas.mode = currentScreen.mode;
                            currentScreen.reset();
                        }
                    }
                    Thread.yield();
                }
            } else if (this.taskId == 1) {
                while (taskStates[this.taskId] == 2) {
                    while (phase == 3) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException interruptedException) {
                        }
                    }
                    if (!messageQueue.isEmpty()) {
                        // Messages are handled one at a time, in posting order.
                        Object[] message = (Object[]) messageQueue.firstElement();
                        messageQueue.removeElementAt(0);
                        try {
                            controller.onEvent(((Integer) message[0]).intValue(), message[2]);
                        } catch (Throwable t) {
                        }
                        // Recorded even when onEvent threw, so callers waiting on this id are not
                        // blocked.
                        lastProcessedId = ((Integer) message[1]).intValue();
                    }
                    Thread.yield();
                }
            }
        } catch (Throwable th) {
            // Restart the paint and message tasks if they died while running
            if (taskStates[this.taskId] == 2 && (this.taskId == 0 || this.taskId == 1)) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interruptedException) {
                }
                // The failed thread returns without marking itself stopped, so state 2 carries
                // over to its replacement.
                new GameMain(this.taskId);
                return;
            }
        }
        synchronized (taskStates) {
            taskStates[this.taskId] = 1;
        }
    }

    /**
     * Returns record 1 of an existing store. A store with no records raises NullPointerException,
     * and the store is closed on every path.
     */
    public static final byte[] readRecord(String name) throws Exception {
        RecordStore store = null;
        try {
            // Passing false means the store is not created, so a missing store makes
            // openRecordStore throw.
            store = RecordStore.openRecordStore(name, false);
            if (store == null || store.getNumRecords() < 1) {
                throw new NullPointerException();
            }
            return store.getRecord(1);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the store if needed. When the store holds no records it first adds an empty
     * placeholder record, then overwrites record 1 with the data. The store is closed on every
     * path.
     */
    public static final void writeRecord(byte[] data, String name) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() < 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(1, data, 0, data.length);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Narrows the current clip to the target rectangle, after copying the original clip into
     * out[0..3] as x, y, width and height so the caller can restore it. Example: clip 0,0,100,100
     * and target -10,20,50,200 become 0,20,40,80, and true is returned. When nothing overlaps it
     * returns false and leaves the clip unchanged.
     */
    public static final boolean intersectClip(Graphics g, int targetX, int targetY, int targetW, int targetH, int[] out) {
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        out[0] = ox;
        out[1] = oy;
        out[2] = ow;
        out[3] = oh;
        if (targetX < ox) {
            targetW -= ox - targetX;
            targetX = ox;
        }
        if (targetY < oy) {
            targetH -= oy - targetY;
            targetY = oy;
        }
        if (targetX + targetW > ox + ow) {
            targetW = (ox + ow) - targetX;
        }
        if (targetY + targetH > oy + oh) {
            targetH = (oy + oh) - targetY;
        }
        if (targetW <= 0 || targetH <= 0) {
            return false;
        }
        g.setClip(targetX, targetY, targetW, targetH);
        return true;
    }
}
