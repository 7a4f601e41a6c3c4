package com.caltavel.message.body;

/**
 * A plain text body (type 1), as MessagePartFactory.createBody makes it: the text of "kimsg",
 * the sender id of "sync", the comment of "TEMPLATE", the empty body of wrappers.
 */
public class TextBody extends AbstractBody {

	private static final long serialVersionUID = 1L;

	/**
	 * Essential for the Externalizable interface
	 */
	public TextBody() {
		super();
	}

	public int getType() {
		return 1;
	}

}
