/*
 * Carries a map of data group hashes, tagged with type "Hash".
 */
package org.bririvik.id.model;

import java.util.Map;

public class HashModel extends ConcurrentModel {
	
	/**
	 * Stays null until setDataGroupHashes is called.
	 */
	private Map<Integer, byte[]> dataGroupHashes = null;
	
	public Map<Integer, byte[]> getDataGroupHashes() {
		return dataGroupHashes;
	}

	public HashModel() {
        super();
        type = "Hash";
    }

	public void setDataGroupHashes(Map<Integer, byte[]> dataGroupHashes) {
		this.dataGroupHashes = dataGroupHashes;
	}

}
