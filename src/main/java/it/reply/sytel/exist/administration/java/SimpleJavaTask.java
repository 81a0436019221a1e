package it.reply.sytel.exist.administration.java;

import it.reply.sytel.exist.administration.AdministrationException;
import it.reply.sytel.exist.administration.TaskChannel;
import it.reply.sytel.exist.administration.TaskFacility;
import it.reply.sytel.exist.administration.TaskStatus;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Harmless Java task: in a background thread it waits the milliseconds of its "delay" param, if
 * any, then completes with an output node listing its params:
 * &lt;TaskOutput task="id"&gt;&lt;Param id="name"&gt;value&lt;/Param&gt;...&lt;/TaskOutput&gt;.
 * Stopped before that, it reports STOPPED with no output; a failure completes it with an Error
 * element as output.
 */
public class SimpleJavaTask extends JavaTask implements Runnable {

	private static final String DELAY_PARAM = "delay";

	private final SimpleJavaTaskChannel channel;
	private TaskStatus status = new TaskStatus(TaskStatus.UNKNOWN, null);
	private Thread thread = null;

	public SimpleJavaTask(Node confNode, SimpleJavaTaskChannel channel) throws AdministrationException {
		super(confNode);
		this.channel = channel;
	}

	synchronized void start() {
		status = new TaskStatus(TaskStatus.RUNNING, null);
		thread = new Thread(this, getID());
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		Node output;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("TaskOutput");
			root.setAttribute("task", getID());
			doc.appendChild(root);
			NodeList params = TaskFacility.getParamNodes(getConfigNode());
			long delay = 0;
			for (int i = 0; i < params.getLength(); i++) {
				NamedNodeMap attributes = params.item(i).getAttributes();
				String id = value(attributes, "id");
				String value = value(attributes, "value");
				if (DELAY_PARAM.equals(id) && value.trim().length() > 0) {
					delay = Long.parseLong(value.trim());
				}
				Element param = doc.createElement("Param");
				param.setAttribute("id", id);
				param.appendChild(doc.createTextNode(value));
				root.appendChild(param);
			}
			if (delay > 0) {
				Thread.sleep(delay);
			}
			output = root;
		} catch (InterruptedException exc) {
			return;
		} catch (Exception exc) {
			output = error(exc);
		}
		synchronized (this) {
			// stop() may have won the race: a stopped task stays stopped.
			if (status.getStatus() == TaskStatus.RUNNING) {
				status = new TaskStatus(TaskStatus.COMPLETED, output);
			}
		}
	}

	private static String value(NamedNodeMap attributes, String name) {
		Node attribute = attributes.getNamedItem(name);
		return attribute == null ? "" : attribute.getNodeValue();
	}

	private Node error(Exception exc) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element error = doc.createElement("Error");
			error.appendChild(doc.createTextNode(String.valueOf(exc)));
			doc.appendChild(error);
			return error;
		} catch (Exception parserExc) {
			return null;
		}
	}

	public synchronized TaskStatus getStatus() {
		return status;
	}

	public synchronized void setStatus(TaskStatus status) {
		this.status = status;
	}

	/**
	 * A running task is interrupted and reported STOPPED; a finished one is left as it is.
	 */
	public void stop() throws AdministrationException {
		Thread running;
		synchronized (this) {
			if (status.getStatus() != TaskStatus.RUNNING) {
				return;
			}
			status = new TaskStatus(TaskStatus.STOPPED, null);
			running = thread;
		}
		running.interrupt();
	}

	/**
	 * Stops the task and removes it from its channel.
	 */
	public void purge() throws AdministrationException {
		stop();
		channel.remove(this);
	}

	public TaskChannel getTaskChannel() {
		return channel;
	}
}
