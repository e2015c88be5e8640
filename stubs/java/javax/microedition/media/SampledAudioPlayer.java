// Stand-in for MicroEmulator's wave player: keeps the MMAPI states and plays the wave on a Java Sound line from its own thread.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.microemu.MIDletBridge;

class SampledAudioPlayer implements Player, Runnable {
    private final Vector<PlayerListener> listeners = new Vector<>();
    private String type;
    private AudioFormat format;
    private byte[] samples;
    private SourceDataLine line;
    private volatile Thread thread;
    private volatile int state = UNREALIZED;

    public boolean open(InputStream stream, String type) {
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(stream);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = audio.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            this.format = audio.getFormat();
            this.samples = bytes.toByteArray();
            this.type = type;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void realize() throws MediaException {
        if (this.state == CLOSED) {
            throw new IllegalStateException();
        }
        if (this.state < REALIZED) {
            if (this.samples == null) {
                throw new MediaException("no wave");
            }
            this.state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (this.state < PREFETCHED) {
            this.state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (this) {
            if (this.state == STARTED) {
                return;
            }
            try {
                this.line = AudioSystem.getSourceDataLine(this.format);
                this.line.open(this.format);
                this.line.start();
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
            this.state = STARTED;
            this.thread = new Thread(this, "wave player");
            this.thread.setDaemon(true);
            this.thread.start();
        }
        tell(PlayerListener.STARTED);
    }

    public void run() {
        SourceDataLine out = this.line;
        int frame = this.format.getFrameSize();
        int step = Math.max(frame, (int) this.format.getFrameRate() / 50 * frame);
        for (int pos = 0; pos < this.samples.length && this.thread == Thread.currentThread(); pos += step) {
            out.write(this.samples, pos, Math.min(step, this.samples.length - pos));
        }
        if (this.thread == Thread.currentThread()) {
            out.drain();
        }
        out.close();
        synchronized (this) {
            if (this.thread != Thread.currentThread()) {
                return;
            }
            this.thread = null;
            this.state = PREFETCHED;
        }
        tell(PlayerListener.END_OF_MEDIA);
    }

    public void stop() throws MediaException {
        synchronized (this) {
            // A closed player returns quietly here, where MMAPI throws IllegalStateException.
            if (this.state != STARTED) {
                return;
            }
            this.thread = null;
            this.state = PREFETCHED;
        }
        tell(PlayerListener.STOPPED);
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
        }
        if (this.state == PREFETCHED) {
            this.state = REALIZED;
        }
    }

    public void close() {
        if (this.state != CLOSED) {
            deallocate();
            this.state = CLOSED;
            MIDletBridge.removeMediaPlayer(this);
            tell(PlayerListener.CLOSED);
        }
    }

    /**
     * Every event carries null data, where MMAPI gives the media time with STARTED, STOPPED and
     * END_OF_MEDIA.
     */
    private void tell(String event) {
        Object[] copy = this.listeners.toArray();
        for (int i = 0; i < copy.length; i++) {
            ((PlayerListener) copy[i]).playerUpdate(this, event, null);
        }
    }

    public int getState() {
        return this.state;
    }

    public void addPlayerListener(PlayerListener listener) {
        this.listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        this.listeners.removeElement(listener);
    }

    public String getContentType() {
        return this.type;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("not supported");
    }

    /**
     * The count is ignored, so each start plays the wave once, where MMAPI plays it that many
     * times, or without end for -1.
     */
    public void setLoopCount(int count) {
    }

    public Control getControl(String type) {
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }
}
