package it.reply.sytel.exist.configuration;

import it.reply.sytel.flowapp.evt.interfaces.Event;
import it.reply.sytel.flowapp.evt.interfaces.EventSelector;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Title: Exist</p>
 * <p>Description: ConfigurationEvent selector by file</p>
 */
public class ConfigurationEventSelector implements EventSelector {
	
	/**
	 * Raw set of selected file names. An empty set means no filter (see select). Duplicates
	 * collapse, so a name added twice is dropped by one removeFile.
	 */
	HashSet filesSet = new HashSet();
	
	/**
	 * Empty constructor
	 */
	public ConfigurationEventSelector() {
	}
	
	/**
	 * Constructor by file name
	 * @param file configuration file name
	 */
	public ConfigurationEventSelector(String file) {
		addFile(file);
	}

	/**
	 * Constructor by files names
	 * @param files list of configuration files names
	 */
	public ConfigurationEventSelector(List files) {
		addFiles(files);
	}
	
	/**
	 * Add file
	 * @param file configuration file name to add to selected ones
	 */
	public final void addFile(String file) {
		filesSet.add(file);
	}
	
	/**
	 * Remove file
	 * @param file configuration file name to remove from selected ones
	 */
	public final void removeFile(String file) {
		filesSet.remove(file);
	}
	
	/**
	 * Add files
	 * @param files list of configuration files names to add to selected ones
	 */
	public final void addFiles(List files) {
		for (Iterator it = files.iterator(); it.hasNext(); ) {
			filesSet.add(it.next());
		}
	}

	/**
	 * Remove files
	 * @param files list of configuration files names to remove from selected ones
	 */
	public final void removeFiles(List files) {
		for (Iterator it = files.iterator(); it.hasNext(); ) {
			filesSet.remove(it.next());
		}
	}
	
	/**
	 * Returns true if input configuration event belong to the selected ones
	 * @param evt input configuration event
	 * @return true if input configuration event belong to the selected ones
	 */
	public final boolean select(Event evt) {
		boolean found = false;
		// Events that are not ConfigurationEvents are never selected.
		if (evt instanceof ConfigurationEvent) {
			// No file added means every ConfigurationEvent is selected.
			if (filesSet.isEmpty()) found = true;
			else {
				String file = ((ConfigurationEvent)evt).getFile();
				for (Iterator it = filesSet.iterator(); it.hasNext() && !found;) {
					// Exact, case-sensitive name match. The loop stops at the first hit.
					found = file.equals(it.next());
				}
			}
		}
		return found;
	}
	
	/**
	 * Equality method
	 * @param obj input object
	 * @return true if input object is equals to this one
	 */
	public final boolean equals(Object obj) {
		if (obj instanceof ConfigurationEventSelector) {
			// Equal when both hold the same file names in any order. hashCode uses the same set,
			// so equals and hashCode stay consistent.
			return filesSet.equals(((ConfigurationEventSelector)obj).filesSet);
		}
		else return false;
	}
	
	/**
	 * Hash code returned by set of configuration file
	 * @return Hash code returned by set of configuration file
	 */
	public final int hashCode() {
		return filesSet.hashCode();
	}
}
