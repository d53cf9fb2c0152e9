/*
 * Runs DelOld end to end. Each test creates files with backdated modification times in a temporary
 * folder and starts a child JVM on the launcher with command-line arguments. It then feeds
 * "TEXT>LABEL" steps to the child's stdin, closes stdin and reads back everything the launcher
 * printed, including the window text written at exit. Assertions check that text and which files
 * still exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DelOld as a user does, in a child JVM on the display that the test command provides,
 * through DelOldDriver.
 */
public class DelOldTest {
  /**
   * Kept long so that days * DAY in file is computed in long; as int, 25 days of milliseconds
   * would already pass Integer.MAX_VALUE.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void deletesOldFilesOfFoldersAndGivenFiles() throws Exception {
    File dir = tmp.newFolder("dir");
    File old = file(dir, "old.txt", 10);
    File young = file(dir, "young.txt", 4);
    File given = file(tmp.newFolder("other folder"), "given.txt", 5);
    // A folder that is not empty cannot be deleted: reported, and the window stays open.
    File sub = tmp.newFolder("full", "sub");
    file(sub, "kept.txt", 10);
    assertTrue(sub.setLastModified(old.lastModified()));
    // The given file's folder name holds a space, so its path is quoted. sub.getParent() is the
    // "full" folder, so sub itself is listed as an old entry.
    String text = finish(start(dir.getPath(), "\"" + given.getPath() + "\"", sub.getParent(), "5"),
      "Cannot delete>Close");
    // With 5 days as the limit, old (10) and given (5) are listed and young (4) is not.
    assertTrue(text, text.contains("----- File, Age -----\nold.txt 10\ngiven.txt 5\nsub 10\n"
      + "----- These files will now be deleted. -----\nsub ◄ Error: Cannot delete\n"));
    assertFalse(old.exists() || given.exists());
    assertTrue(young.exists());
  }

  @Test
  public void pauseHoldsDeletionUntilContinue() throws Exception {
    File old = file(tmp.getRoot(), "old.txt", 10);
    Process program = start(tmp.getRoot().getPath(), "5");
    send(program, "deleted.>Pause");
    // Waits for the launcher's "pressing Pause" line.
    for (int c; (c = program.getInputStream().read()) != '\n'; ) {
      assertNotEquals(-1, c);
    }
    // Ten seconds in the paused state, during which the file must survive and the program keep
    // running.
    Thread.sleep(10000);
    assertTrue(program.isAlive() && old.exists());
    // The empty TEXT is contained in any window text, so Continue is pressed as soon as such a
    // button exists.
    finish(program, ">Continue");
    assertFalse(old.exists());
  }

  @Test
  public void abortExitsWithoutDeleting() throws Exception {
    File old = file(tmp.getRoot(), "old.txt", 10);
    // Abort is pressed once the deletion announcement shows, and finish still requires exit code
    // 0.
    finish(start(tmp.getRoot().getPath(), "5"), "deleted.>Abort");
    assertTrue(old.exists());
  }

  @Test
  public void commandLineErrorsStayShownUntilClose() throws Exception {
    String text = finish(start("only"), ">Close");
    assertTrue(text, text.contains("pressing Close\nError: 1 argument in command line. At least 2 arguments"
      + " required: path and number of days. Operation aborted.\nonly\n"));
    String daysError = "pressing Close\nError: The second command line parameter must be a positive"
      + " number of days for the age of the files to be deleted. Operation aborted.\n";
    text = finish(start(tmp.getRoot().getPath(), "0"), ">Close");
    assertTrue(text, text.contains(daysError));
    text = finish(start(tmp.getRoot().getPath(), "five"), ">Close");
    assertTrue(text, text.contains(daysError));
  }

  @Test
  public void unwritableFileIsListedAndKept() throws Exception {
    File old = file(tmp.getRoot(), "old.txt", 10);
    File locked = file(tmp.getRoot(), "locked.txt", 10);
    assertTrue(locked.setWritable(false, false));
    // Root may write a file whatever its mode, but not an immutable one.
    boolean immutable = locked.canWrite();
    if (immutable) {
      assertEquals(0, new ProcessBuilder("chattr", "+i", locked.getPath()).inheritIO().start().waitFor());
    }
    try {
      String text = finish(start(tmp.getRoot().getPath(), "5"));
      assertTrue(text, text.contains("\nlocked.txt ◄ Error: Cannot delete\n"));
      assertTrue(locked.exists());
      assertFalse(old.exists());
    } finally {
      // Clears the immutable flag so that TemporaryFolder can remove the file afterwards.
      if (immutable) {
        new ProcessBuilder("chattr", "-i", locked.getPath()).inheritIO().start().waitFor();
      }
    }
  }

  @Test
  public void nothingOldEnoughDeletesNothing() throws Exception {
    File young = file(tmp.getRoot(), "young.txt", 4);
    String text = finish(start(tmp.getRoot().getPath(), "5"));
    // The window text is printed last, so the message must end it.
    assertTrue(text, text.endsWith("\n----- No such file found. Aborting. -----\n"));
    assertTrue(young.exists());
  }

  // A new file whose last change lies this many days and an hour back.
  private static File file(File dir, String name, int days) throws IOException {
    File file = new File(dir, name);
    // The extra hour puts the file past the whole-day boundary; createNewFile fails if the name
    // already exists.
    assertTrue(file.createNewFile()
      && file.setLastModified(System.currentTimeMillis() - days * DAY - 3600000));
    return file;
  }

  private static Process start(String... args) throws IOException {
    List<String> command = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + "/bin/java",
      "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
      "DelOldDriver"));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
  }

  private static void send(Process program, String step) throws IOException {
    OutputStream in = program.getOutputStream();
    in.write((step + "\n").getBytes(StandardCharsets.UTF_8));
    in.flush();
  }

  // Sends the last steps, waits for the program to exit with 0 and returns what the launcher wrote.
  private static String finish(Process program, String... steps) throws Exception {
    for (String step : steps) {
      send(program, step);
    }
    // Closing stdin makes the launcher's readLine return null and ends its step loop.
    program.getOutputStream().close();
    // A child that is still running after 30 seconds is killed and the test fails.
    if (!program.waitFor(30, TimeUnit.SECONDS)) {
      program.destroyForcibly();
      fail("DelOld did not exit");
    }
    assertEquals(0, program.exitValue());
    // Read after exit, so the output includes the window text from the launcher's shutdown hook.
    return new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }
}
