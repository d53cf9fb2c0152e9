/*
 * Deletes files older than a given number of days, after listing them in a small Swing window
 * where the user can pause or abort. main splits each argument on double quotes, drops blank
 * pieces, takes the last piece as the day count and the rest as paths. It lists each directory's
 * direct children or each named file, and queues writable files old enough. It then sleeps
 * briefly, waits while paused, and deletes. The nested UserInterface builds and shows its window
 * in a static initializer on first use, and the Pause button's label is the state shared between
 * the event thread and main.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class DelOld {
  public static void main(String[] args) throws Exception {
    // Is command line OK?
    List<String> argsCleaned = new ArrayList<String>();
    for (String arg : args) {
      // Splitting on quotes and trimming reduces a quoted or padded argument to its bare text, and
      // an argument of only spaces contributes nothing.
      for (String item : arg.split("\"")) {
        if (!(item = item.trim()).isEmpty()) {
          argsCleaned.add(item);
        }
      }
    }
    // At least one path plus the day count is needed; the message pluralises, so 1 piece gives "1
    // argument" and 0 gives "0 arguments", then echoes what was received.
    if (argsCleaned.size() <2) {
      UserInterface.appendTextLine(
        "Error: " + argsCleaned.size()
        + " argument" + (((argsCleaned.size() == 1) ? "" : "s"))
        + " in command line. At least 2 arguments required: path and number of days. Operation aborted.");
      for (String arg : argsCleaned) {
        UserInterface.appendTextLine(arg);
      }
    } else {
      // OK. Read the number of days allowed.
      int maxDays;
      try {
        // The last cleaned argument is always taken as the day count, however many paths precede
        // it.
        maxDays
          = Integer
              .parseInt(argsCleaned.get(argsCleaned.size() - 1));
      } catch (NumberFormatException e) {
        // Not a number: reported below like any other bad day count.
        maxDays = 0;
      }
      // After this removal argsCleaned holds only paths.
      argsCleaned.remove(argsCleaned.size() - 1);
      // Process each parameter. List files and ages; wait while the user has paused; then delete the files.
      if (maxDays > 0) {
        UserInterface.appendTextLine(
          "DelOld is going to delete the following files, which are older than "
            + maxDays
            + " days.");
        long todayInMillis = (new Date()).getTime();
        Collection<File> filesToDelete = new ArrayList<File>();
        Collection<File> candidates = null;
        boolean firstLine = true;
        for (String name : argsCleaned) {
          File f = new File(name);
          candidates = new ArrayList<File>();
          // Only a directory's direct children become candidates, subdirectories among them
          // included; listFiles gives null for an unreadable directory, leaving no candidates.
          if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
              for (File child : children) {
                candidates.add(child);
              }
            }
          } else if (f.exists()) {
            if (f.isFile()) {
              candidates.add(f);
            }
          }
          if (candidates != null) {
            for (File candidate : candidates) {
              long fileAgeInDays
                = (((todayInMillis - candidate.lastModified()) / 1000 / 60 / 60 / 24));
              if (fileAgeInDays >= maxDays) {
                // The header prints once, before the first qualifying file, and firstLine
                // afterwards tells whether any file qualified.
                if (firstLine) {
                  firstLine = false;
                  UserInterface.appendTextLine(
                    "----- File, Age -----");
                }
                String textLine = candidate.getName() + " ";
                // An unwritable file is still listed, with an error in place of its age, but is
                // not queued.
                if (candidate.canWrite()) {
                  filesToDelete.add(candidate);
                  textLine += fileAgeInDays;
                } else {
                  textLine += "◄ Error: Cannot delete";
                }
                UserInterface.appendTextLine(textLine);
              }
            }
          }
        }
        if (firstLine) {
          UserInterface.appendTextLine("----- No such file found. Aborting. -----");
        } else {
          UserInterface.appendTextLine("----- These files will now be deleted. -----");
        }
        // Time to read the list and press Pause: 4 s plus 0.5 s per queued file, capped at 8 s, so
        // 3 files wait 5.5 s and 10 files wait 8 s.
        int sleepTime = 4000 + filesToDelete.size() * 500;
        Thread.sleep((sleepTime > 8000) ? 8000 : sleepTime);
        // Wait while paused, polling less often over time.
        sleepTime = 1000;
        // While paused the button reads "Continue"; the loop polls after 1 s, then 1.1 s, growing
        // by 0.1 s up to 8.191 s, until it reads "Pause" again.
        while (UserInterface.buttonPause
          .getText() != "Pause") {
          Thread.sleep(sleepTime);
          sleepTime += 100;
          sleepTime = (sleepTime > 8191) ? 8191 : sleepTime;
        }
        // Delete the files. A file that cannot be deleted is reported, and the window stays open.
        boolean allDeleted = true;
        for (File fileToDelete : filesToDelete) {
          if (!fileToDelete.delete()) {
            allDeleted = false;
            UserInterface.appendTextLine(fileToDelete.getName() + " ◄ Error: Cannot delete");
          }
        }
        // Exits only when every queued deletion succeeded, which includes an empty queue;
        // otherwise the window stays open with the errors shown.
        if (allDeleted) {
          System.exit(0);
        }
      } else {
        UserInterface.appendTextLine(
          "Error: The second command line parameter must be a positive number of days for the age of the files to be deleted. Operation aborted.");
      }
    }
    // Reached only without an exit, so the messages remain readable; the button still exits the
    // process.
    UserInterface.buttonAbort.setText("Close");
  }

  // User Interface.
  static class UserInterface {
    /**
     * These static fields are set before the static block runs, which shows the window as soon as
     * the class is first used.
     */
    private static JFrame frame = new JFrame("DelOld");
    private static JTextArea textDisplayField = new JTextArea();
    private static JButton buttonPause = new JButton("Pause");
    private static JButton buttonAbort = new JButton("Abort");

    static {
      // Create the UI.
      frame
        .setDefaultCloseOperation(
          JFrame.EXIT_ON_CLOSE);
      DelOld.UserInterface.textDisplayField
        .setEditable(false);
      DelOld.UserInterface.textDisplayField
        .setAutoscrolls(true);
      DelOld.UserInterface.textDisplayField
        .setOpaque(true);
      DelOld.UserInterface.textDisplayField
        .setBackground(Color.WHITE);
      DelOld.UserInterface.textDisplayField
        .setWrapStyleWord(true);
      DelOld.UserInterface.textDisplayField
        .setLineWrap(true);
      JScrollPane scrollPane
        = new JScrollPane(DelOld.UserInterface.textDisplayField);
      scrollPane
        .setPreferredSize(new Dimension(340, 440));
      scrollPane
        .setVerticalScrollBarPolicy(
          ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      frame
        .add(scrollPane, BorderLayout.PAGE_START);
      JPanel buttonPanel = new JPanel();
      buttonPause
        .addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(
            ActionEvent evt
          ) {
            // The label doubles as the pause flag that main's waiting loop reads.
            buttonPause
              .setText(
                buttonPause.getText() == "Pause"
                  ? "Continue"
                  : "Pause");
          }
        });
      buttonPanel.add(buttonPause);
      buttonAbort
        .addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(
            ActionEvent evt
          ) {
            // Abort
            System.exit(0);
          }
        });
      buttonPanel.add(buttonAbort);
      buttonPanel
        .add(
          Box
            .createRigidArea(new Dimension(8, 0)));
      frame.add(buttonPanel, BorderLayout.PAGE_END);
      frame.pack();
      Dimension scrnSize
        = Toolkit
          .getDefaultToolkit()
          .getScreenSize();
      // Centres the window, using the size fixed by pack.
      frame
        .setLocation(
          (int) (scrnSize.getWidth()
            - frame.getWidth())
            / 2,
          (int) (scrnSize.getHeight()
            - frame.getHeight())
            / 2);
      frame.setVisible(true);
    }

    /**
     * Separate from main's firstLine; it only suppresses the newline before the first line of
     * text.
     */
    private static boolean firstLine = true;

    private static void appendTextLine(
      String fileNamePlusText
    ) {
      // The whole text is rebuilt on each call, with a newline before every line but the first.
      textDisplayField
        .setText(
          textDisplayField.getText()
            + (firstLine
              ? ""
              : "\n")
            + fileNamePlusText);
      if (firstLine) {
        firstLine = false;
      }
    }

  }
}
