/*
 * Test helper that resets the process-wide store, outbox, H2 database and session, then drives
 * Main with text commands while capturing everything it prints. Calls chain: load data files, run
 * commands, then inspect the current form view, the runtime messages or the printed output.
 */
package kd.taxc.tpo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import host.FormRuntime;
import host.H2;
import host.Main;
import host.Outbox;
import host.Session;
import host.Store;
import kd.bos.mvc.form.FormView;

/** Drives the stand-in host's start from a test: a fresh store, then commands as a user types them. */
public class HostRun {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Main main;

    public HostRun() {
        // The store, outbox and database are reached through static calls, so each new HostRun
        // clears what an earlier test left behind. The session is then fixed to user 1 and org 1.
        Store.clear();
        Outbox.clear();
        try {
            H2.reset();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        Session.setUserId(1L);
        Session.setOrgId(1L);
        try {
            main = new Main(new PrintStream(bytes, true, "UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads a data file of examples/ into the store. */
    public HostRun data(String exampleFile) {
        try {
            // The path is relative to the working directory, under examples, and the file is read
            // as UTF-8.
            Main.data(new String(Files.readAllBytes(Paths.get("examples", exampleFile)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Runs commands; a command that fails fails the test. */
    public HostRun run(String... lines) {
        for (String line : lines) {
            if (!main.run(line)) {
                // The failure message carries all output printed so far, to help find the failing
                // step.
                throw new AssertionError("command failed: " + line + "\n" + output());
            }
        }
        return this;
    }

    /** Runs a command that is expected to fail; returns the printed output. */
    public String fails(String line) {
        if (main.run(line)) {
            throw new AssertionError("command did not fail: " + line);
        }
        // Returns the whole output since construction, not only this command's.
        return output();
    }

    public FormRuntime runtime() {
        return main.getRuntime();
    }

    public FormView view() {
        return main.getRuntime().current();
    }

    /** The messages of one kind shown so far ("error", "tip", "success", "confirm"...). */
    public List<String> messages(String kind) {
        return main.getRuntime().messages(kind);
    }

    public String output() {
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
