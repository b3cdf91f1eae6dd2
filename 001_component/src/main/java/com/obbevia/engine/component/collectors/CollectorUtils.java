package com.obbevia.engine.component.collectors;

import com.google.common.base.Strings;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.util.io.SrcclrIo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public final class CollectorUtils {

    /**
     * Threads are created on demand and reused when idle, so any number of output streams can be
     * drained at once.
     */
    private static final ExecutorService EXECUTORS = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("IO Thread " + count.addAndGet(1));
            // Daemon threads keep a read that never ends from holding the JVM open at exit.
            t.setDaemon(true);
            return t;
        }
    });

    static {
        // On JVM exit, reads still running are interrupted instead of being left to finish.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                EXECUTORS.shutdownNow();
            }
        });
    }

    /**
     * Read the contents of the input stream and log each line to the {@link LogStream}.
     *
     * @param is Input stream.
     * @param logStream Log stream.
     * @param logger Logger.
     * @param logEvent Log event.
     * @param stage Log stage.
     * @return Future representing pending completion the task.
     */
    public static Future<String> readAsync(final InputStream is, final LogStream logStream, final Logger logger, final String logEvent, final Stage stage) {
        // The caller gets the whole text from Future.get(). Read failures come back wrapped in an
        // ExecutionException.
        return EXECUTORS.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return readAndLog(is, logStream, logger, logEvent, stage);
            }
        });
    }

    /**
     * Read all the contents of {@code is} into a String and log line each line
     * to {@code logStream}.
     * @param is the input stream of text to log
     * @param logStream the log stream on which to log
     * @param logEvent the event to use when logging to {@code logStream}
     * @param stage the stage to use when logging to {@code logStream}
     * @return a String with the contents of {@code is}
     * @throws IOException if something goes wrong reading from the is
     */
    public static String readAndLog (InputStream is, LogStream logStream, Logger logger, String logEvent, Stage stage)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        // Bytes are always decoded as UTF-8, whatever the platform default. Closing the reader
        // also closes the given stream, even when a read fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so every line, including an unterminated last
                // one, ends in a single "\n". For example, "a\r\nb" becomes "a\nb\n", and an empty
                // stream gives "".
                sb.append(line).append("\n");
                logStream.log(logEvent, stage, line);
                logger.info(line);
            }
        }
        return sb.toString();
    }
    
    /**
     * The match ignores case, so "gemfile" counts as "Gemfile". Only direct children are checked.
     * If parentPath is not a readable directory, listFiles returns null and the result is false.
     */
    public static boolean fileExistsWithinFolder(final String parentPath, final String filename) {
    	File file = new File(parentPath);
    	File[] children = file.listFiles(new FilenameFilter(){

			@Override
			public boolean accept(File dir, String name) {
				return name.equalsIgnoreCase(filename);
			}});
    	return (children != null && children.length > 0);
    }
    
    /**
     * Resolve the named executable relative to the ObbeVia application context
     * and the user's PATH.
     * @param exeName The (non-empty) name of the executable to find
     * @return A File representing an executable for exeName
     * @throws CollectionException when an executable cannot be found
     */
    public static File resolveExeOrThrow(String exeName) throws CollectionException {
        // With empty flavor text, the message ends with the not-found line followed by a blank
        // line.
        return resolveExeOrThrow(exeName, "");
    }

    /**
     * Resolve the named executable relative to the ObbeVia application context
     * and the user's PATH. Use the specified "flavor text" in any thrown exceptions.
     * @param exeName    The (non-empty) name of the executable to find
     * @param flavorText Remediation text to use in exception messages
     * @return A File representing an executable for exename
     * @throws CollectionException when an executable cannot be found
     */
    public static File resolveExeOrThrow(String exeName, String flavorText) throws CollectionException {
        String filePath = SrcclrIo.resolveExecutable(exeName);
        // A null or empty result means the executable was not found.
        if (Strings.isNullOrEmpty(filePath)) {
            String exeNotFoundMsg = String.format("\"%s\" is not installed or not found in the PATH", exeName);
            throw new CollectionException(CollectionErrorType.SYSTEM, String.format("%s%n%s%n", exeNotFoundMsg, flavorText));
        }
        return ensureExistsAndExecutable(new File(filePath), flavorText);
    }

    /**
     * Ensure the supplied file exists and is executable.
     * @param exe         The file to vet
     * @param flavorText Remediation text to use in exception messages
     * @return The File, if it exists and is executable
     * @throws CollectionException when an executable cannot be found or is not
     *                             executable
     */
    public static File ensureExistsAndExecutable(File exe, String flavorText) throws CollectionException {
        // Existence is checked first so a missing file gets its own message. canExecute would also
        // be false for it.
        if (!exe.exists()) {
            String fileMissingMsg = String.format("The \"%s\" file does not exist", exe.getAbsolutePath());
            throw new CollectionException(CollectionErrorType.SYSTEM, String.format("%s%n%s%n", fileMissingMsg, flavorText));
        }
        if (!exe.canExecute()) {
            String fileNotExecutableMsg = String.format("The \"%s\" file is not executable", exe.getAbsolutePath());
            throw new CollectionException(CollectionErrorType.SYSTEM, String.format("%s%n%s%n", fileNotExecutableMsg, flavorText));
        }
        return exe;
    }

    private CollectorUtils() { };
}
