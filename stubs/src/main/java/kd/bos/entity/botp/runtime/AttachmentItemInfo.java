// Stand-in for the host platform (kd.bos): one attachment of a source bill carried by a push.
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {
	private final String billPkId;

	public AttachmentItemInfo(String billPkId) {
		this.billPkId = billPkId;
	}

	public String getBillPkId() {
		return billPkId;
	}
}
