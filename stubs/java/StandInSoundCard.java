// Stand-in sound card: a Java Sound mixer whose lines take audio at the pace of its format, count the frames and play nothing.
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInSoundCard extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "Program", "plays nothing", "1") {
    };
    private static final Line.Info LINE = new Line.Info(SourceDataLine.class);
    private static final Mixer CARD = new Card();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return CARD;
    }

    private static final class Card extends Part implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(String.valueOf(info));
            }
            return new Output();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException();
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    private abstract static class Part implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException(String.valueOf(type));
        }

        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE line events are ever sent,
         * unlike Java Sound lines.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    private static final class Output extends Part implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private volatile boolean open;
        private boolean running;
        private long frames;
        private long due;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() / 2 * format.getFrameSize();
            this.frames = 0;
            this.open = true;
        }

        public void open(AudioFormat format) {
            open(format, 0);
        }

        public void open() {
            open(new AudioFormat(44100, 16, 2, true, false));
        }

        /**
         * A trailing partial frame is cut off and reported as unwritten, where Java Sound throws
         * IllegalArgumentException. The call sleeps until the frames would have played, then only
         * counts them.
         */
        public int write(byte[] data, int offset, int length) {
            int count = length - length % this.format.getFrameSize();
            long now = System.nanoTime();
            this.due = Math.max(this.due, now) + (long) (count / this.format.getFrameSize() * 1e9 / this.format.getFrameRate());
            while (this.open && System.nanoTime() < this.due) {
                try {
                    Thread.sleep(Math.max(1, Math.min(20, (this.due - System.nanoTime()) / 1000000)));
                } catch (InterruptedException e) {
                    break;
                }
            }
            this.frames += count / this.format.getFrameSize();
            return count;
        }

        /**
         * Returns at once, where Java Sound blocks until queued data has played; here write has
         * already waited.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            this.running = true;
        }

        public void stop() {
            this.running = false;
        }

        public boolean isRunning() {
            return this.running;
        }

        public boolean isActive() {
            return this.running;
        }

        public AudioFormat getFormat() {
            return this.format;
        }

        public int getBufferSize() {
            return this.bufferSize;
        }

        /**
         * Always reports the whole buffer as free, whatever was written.
         */
        public int available() {
            return this.bufferSize;
        }

        public int getFramePosition() {
            return (int) this.frames;
        }

        public long getLongFramePosition() {
            return this.frames;
        }

        public long getMicrosecondPosition() {
            return (long) (this.frames * 1e6 / this.format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return LINE;
        }

        public void close() {
            this.open = false;
            this.running = false;
        }

        public boolean isOpen() {
            return this.open;
        }
    }
}
