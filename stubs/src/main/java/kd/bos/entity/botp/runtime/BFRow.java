// Stand-in for the platform class kd.bos.entity.botp.runtime.BFRow: a link record from a bill row to its source row.
package kd.bos.entity.botp.runtime;

public class BFRow {

	private final BFRowId id;

	private final BFRowId sId;

	public BFRow(BFRowId id, BFRowId sId) {
		this.id = id;
		this.sId = sId;
	}

	public BFRowId getId() {
		return id;
	}

	public BFRowId getSId() {
		return sId;
	}

}
