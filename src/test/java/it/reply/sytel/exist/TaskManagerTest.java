/*
 * Drives the TaskManager singleton against shell scripts written to target/tm. The tests cover
 * scheduled runs, passing the environment, a timeout that kills a command, suspend and resume of
 * one task or of all, the task timer, the task list and a start time in the past. setUp writes the
 * scripts and sets tm.test.value before reloading the task configuration, so the env task is built
 * with that value. stopAll runs after each test, stops and resumes every task and restarts the
 * timer, so each test begins from the same state in any order. Runs are seen only as lines
 * appended to output files, checked by the polling helpers at the end of the class.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.jmx.JMXEntryPoint;
import it.reply.sytel.exist.scheduler.Task;
import it.reply.sytel.exist.scheduler.TaskData;
import it.reply.sytel.exist.scheduler.TaskManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The TaskConfig.xml in src/test/resources shadows the shipped one (TaskManager reads a fixed name);
 * the shipped file is checked by shippedTaskConfigAgreesWithTheEntryPoint.
 */
public class TaskManagerTest {

    /** A "$" group reference and a backslash: both must reach the child unchanged. */
    private static final String VALUE = "a$1\\b";
    /**
     * A relative path, so the scripts and output files land under the working directory of the
     * test run.
     */
    private static final File DIR = new File("target/tm");
    private static TaskManager tm;

    @BeforeClass
    public static void setUp() throws Exception {
        DIR.mkdirs();
        // env.sh appends the value of TM_VALUE to the file named by TM_OUT; printf with %s writes
        // the value as it is, so the backslash in VALUE is not taken as an escape.
        write("env.sh", "printf '%s\\n' \"$TM_VALUE\" >> \"$TM_OUT\"\n");
        write("plain.sh", "echo run >> plain.out\n");
        // slow.sh writes "started", sleeps 2 seconds and only then appends "late", so a kill
        // within those 2 seconds leaves just the first line.
        write("slow.sh", "echo started > slow.out\nsleep 2\necho late >> slow.out\n");
        // Set before the reload below, which re-reads the tasks, so the env task can pick the
        // value up.
        System.setProperty("tm.test.value", VALUE);
        // The timer MBean checked in timerStopsAndStarts is registered under the object name given
        // in JMXEntryPoint.xml, which shippedTaskConfigAgreesWithTheEntryPoint compares with the
        // task configuration.
        JMXEntryPoint.instance();
        tm = TaskManager.instance();
        // Another test class may have built the TaskManager before the property was set: the
        // reload re-reads the tasks (configurationLoaded) with it.
        ConfigurationCache.instance().reload(TaskManager.CFG_FILE);
    }

    @After
    public void stopAll() throws Exception {
        // Stopping first and then resuming clears both registered tasks and suspensions;
        // restarting the timer undoes stopTimer in timerStopsAndStarts.
        tm.stopAllTask();
        tm.resumeAllTask();
        tm.startTimer();
    }

    @Test
    public void shellTaskRunsOnScheduleWithItsEnvironmentThroughTheTimeoutProcess() throws Exception {
        File out = fresh("env.out");
        tm.startTask("env");
        assertTrue(task("env").isRegistered());
        // Waiting for two lines proves that the task ran at least twice, so it repeats on its
        // schedule.
        waitForLines(out, 2);
        tm.stopTask("env");
        assertFalse(task("env").isRegistered());
        // The first line must equal VALUE exactly, with the "$1" and the backslash unchanged.
        assertEquals(VALUE, Files.readAllLines(out.toPath()).get(0));
        // settle lets a run already under way finish; if the line count still holds 500 ms later,
        // no new run was started after stopTask.
        int n = settle(out);
        Thread.sleep(500);
        assertEquals("no run after stopTask", n, lines(out));
    }

    @Test
    public void timeoutKillsTheCommand() throws Exception {
        File out = fresh("slow.out");
        tm.startTask("slow");
        waitForLines(out, 1);
        // 2500 ms after "started" is past the script's 2-second sleep, so "late" would be in the
        // file had the command not been killed.
        Thread.sleep(2500);
        assertEquals("started", String.join("|", Files.readAllLines(out.toPath())));
    }

    @Test
    public void suspendAndResumeOneTask() throws Exception {
        File out = fresh("plain.out");
        tm.startTask("plain");
        waitForLines(out, 1);
        tm.suspendTask("plain");
        int n = settle(out);
        Thread.sleep(600);
        assertEquals("no run while suspended", n, lines(out));
        tm.resumeTask("plain");
        // n + 2 lines mean at least two more runs after resumeTask.
        waitForLines(out, n + 2);
    }

    @Test
    public void allTasksStartSuspendResumeAndStop() throws Exception {
        File out = fresh("plain.out");
        tm.startAllTask();
        Map<String, TaskData> all = tasks();
        assertTrue(all.get("env").isRegistered());
        assertTrue(all.get("plain").isRegistered());
        // startAllTask leaves the disabled "off" task unregistered.
        assertFalse("disabled", all.get("off").isRegistered());
        waitForLines(out, 1);
        tm.suspendAllTask();
        int n = settle(out);
        Thread.sleep(600);
        assertEquals(n, lines(out));
        tm.resumeAllTask();
        waitForLines(out, n + 2);
        tm.stopAllTask();
        for (TaskData d : tasks().values())
            assertFalse(d.getName(), d.isRegistered());
    }

    @Test
    public void timerStopsAndStarts() throws Exception {
        ObjectName timer = new ObjectName("ExistBUS:Group=management,Component=TaskTimer,name=Timer");
        File out = fresh("plain.out");
        tm.startTask("plain");
        tm.stopTimer();
        // The timer's Active attribute is read straight from the platform MBean server,
        // independent of TaskManager.
        assertEquals(Boolean.FALSE, ManagementFactory.getPlatformMBeanServer().getAttribute(timer, "Active"));
        Thread.sleep(600);
        // fresh deleted the file, so it stays absent only if "plain" never ran while the timer was
        // stopped.
        assertFalse("no run while the timer is stopped", out.exists());
        tm.startTimer();
        assertEquals(Boolean.TRUE, ManagementFactory.getPlatformMBeanServer().getAttribute(timer, "Active"));
        waitForLines(out, 1);
    }

    @Test
    public void taskListHasOneEntryPerMBean() throws Exception {
        TaskData[][] list = tm.getTaskList();
        // The list holds one array per MBean; the first, used by tasks(), holds the five tasks
        // this class uses: env, plain, slow, off and past.
        assertEquals("TaskManager and TaskManager_Internal", 2, list.length);
        assertEquals(5, list[0].length);
        assertEquals("test", tasks().get("env").getLocation());
    }

    @Test
    public void pastStartWithoutPeriodIsNotScheduledInsteadOfDividingByZero() throws Exception {
        // A task whose start time has passed and that has no repeat period is expected to stay
        // unregistered after startTask.
        tm.startTask("past");
        assertFalse(task("past").isRegistered());
    }

    @Test
    public void shippedTaskConfigAgreesWithTheEntryPoint() throws Exception {
        XPath xp = XPathFactory.newDefaultInstance().newXPath();
        // The shipped TaskConfig.xml must name the same timer as the RegisterTimer entry in
        // JMXEntryPoint.xml and as the test TaskConfig.xml; every task it declares must be a Task
        // subclass and ship with enabled set to false.
        Document tasks = parse("src/main/resources/TaskConfig.xml");
        Document entry = parse("src/main/resources/JMXEntryPoint.xml");
        String timer = xp.evaluate("/TaskConfiguration/@timer-name", tasks);
        assertEquals(timer, xp.evaluate("//MBeanServerInitializer[@class='it.reply.sytel.exist.scheduler.util.RegisterTaskManager']/RegisterTimer/@object-name", entry));
        assertEquals(timer, xp.evaluate("/TaskConfiguration/@timer-name", parse("src/test/resources/TaskConfig.xml")));
        NodeList list = (NodeList) xp.evaluate("//*[@type='task']", tasks, XPathConstants.NODESET);
        for (int i = 0; i < list.getLength(); i++) {
            assertTrue(Task.class.isAssignableFrom(Class.forName(xp.evaluate("@class", list.item(i)))));
            assertEquals("harmless default", "false", xp.evaluate("@enabled", list.item(i)));
        }
    }

    private static Document parse(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    private static void write(String name, String text) throws Exception {
        Files.write(new File(DIR, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static File fresh(String name) {
        File f = new File(DIR, name);
        // Deleting the old output lets line counts start at zero for each test.
        f.delete();
        return f;
    }

    private static Map<String, TaskData> tasks() throws Exception {
        Map<String, TaskData> map = new HashMap<String, TaskData>();
        // Only the first MBean's tasks are read, keyed by name; a repeated name would keep the
        // last entry.
        for (TaskData d : tm.getTaskList()[0])
            map.put(d.getName(), d);
        return map;
    }

    private static TaskData task(String name) throws Exception {
        return tasks().get(name);
    }

    private static int lines(File f) throws Exception {
        // A file that does not exist yet counts as zero lines, because no run has written to it.
        return f.exists() ? Files.readAllLines(f.toPath()).size() : 0;
    }

    /** Lets a run already under way finish, then returns the line count. */
    private static int settle(File f) throws Exception {
        Thread.sleep(300);
        return lines(f);
    }

    private static void waitForLines(File f, int n) throws Exception {
        // Checks every 50 ms for up to 5 seconds, then fails with the file name and the count it
        // reached.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (lines(f) >= n)
                return;
        fail(f + ": fewer than " + n + " lines: " + lines(f));
    }
}
