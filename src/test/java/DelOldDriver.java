import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Test-only launcher, run in a child JVM: starts DelOld.main with its arguments on a thread and
 * does the user's part. Each line read from stdin is "TEXT>LABEL": once the window shows TEXT and
 * a button reads LABEL, "pressing LABEL" is written to stdout and the button is pressed. When the
 * JVM exits, the window's text is written to stdout, in UTF-8 whatever the locale.
 */
public class DelOldDriver {
  private static final PrintStream out
    = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

  public static void main(String[] args) throws Exception {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> out.println(windowText())));
    new Thread(() -> {
      try {
        DelOld.main(args);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] step = line.split(">", 2);
      AbstractButton button = null;
      while (button == null) {
        Thread.sleep(50);
        button = windowText().contains(step[0]) ? button(step[1]) : null;
      }
      // Abort and Close exit inside the click, so the report comes first.
      out.println("pressing " + step[1]);
      SwingUtilities.invokeAndWait(button::doClick);
    }
  }

  // Every component of every window.
  private static List<Component> components() {
    List<Component> all = new ArrayList<Component>();
    for (Frame frame : Frame.getFrames()) {
      collect(frame, all);
    }
    return all;
  }

  private static void collect(Component component, List<Component> all) {
    all.add(component);
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        collect(child, all);
      }
    }
  }

  private static String windowText() {
    for (Component component : components()) {
      if (component instanceof JTextArea) {
        return ((JTextArea) component).getText();
      }
    }
    return "";
  }

  private static AbstractButton button(String label) {
    for (Component component : components()) {
      if (component instanceof AbstractButton && label.equals(((AbstractButton) component).getText())) {
        return (AbstractButton) component;
      }
    }
    return null;
  }
}
