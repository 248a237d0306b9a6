package com.hihonor.livewallpaper.host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the native engine stand-ins print (lines starting "[NAME] ", written through System.out),
 * kept for a test while still printed.
 */
public final class EngineOutput extends OutputStream {
    private final PrintStream original;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final List<String> lines = new ArrayList<>();

    private EngineOutput(PrintStream original) {
        this.original = original;
    }

    /** Starts keeping the engine's lines, e.g. "[mage] ", from here on. */
    public static EngineOutput capture() {
        EngineOutput output = new EngineOutput(System.out);
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        return output;
    }

    /** Stops keeping lines and gives System.out back. */
    public void release() {
        System.setOut(original);
    }

    /** The engine's lines since the last call, without their "[NAME] " prefix. */
    public synchronized List<String> take() {
        List<String> taken = new ArrayList<>(lines);
        lines.clear();
        return taken;
    }

    @Override
    public synchronized void write(int b) {
        original.write(b);
        if (b != '\n') {
            line.write(b);
            return;
        }
        String text = line.toString(StandardCharsets.UTF_8);
        line.reset();
        if (text.matches("\\[[\\w-]+\\] .*")) {
            lines.add(text.substring(text.indexOf("] ") + 2));
        }
    }

    @Override
    public void flush() {
        original.flush();
    }
}
