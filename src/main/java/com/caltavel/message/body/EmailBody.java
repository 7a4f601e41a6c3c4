/*
 * Builds a project-update e-mail body as plain text or HTML, chosen by the content type given to
 * the constructor. The constructor looks up the project title through the data services and builds
 * the welcome and tag lines. buildContent then appends the text of five section objects, in order
 * pages, members, documents added, documents updated and remarks, and collects their attachment
 * paths. HTML output wraps those sections in a head with an inline stylesheet and a bordered
 * container. Equality and hashing both compare the toString form, and serialization writes the
 * content type, subject and attachments after the superclass state.
 */
package com.caltavel.message.body;

import com.caltavel.DataServices;
import com.caltavel.message.body.email.EmailBodySection;
import com.caltavel.message.body.email.EmailMessageGroup;
import com.caltavel.message.body.email.ProjectDocumentsChanged;
import com.caltavel.message.body.email.ProjectMembersChanged;
import com.caltavel.message.body.email.ProjectPageImageCreator;
import com.caltavel.message.body.email.ProjectPagesChanged;
import com.caltavel.message.body.email.ProjectRemarksChanged;
import com.caltavel.user.User;
import com.caltavel.util.HashCodeUtility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class EmailBody extends AbstractBody {
	
	private static transient Logger LOG = Logger.getLogger(EmailBody.class);

	public static final long serialVersionUID = 1;
	/**
	 * Written by writeExternal after the superclass data; readExternal reads it back and discards
	 * it without checking it.
	 */
	public static final long localSerialVersionUID = 1;
	
	private ProjectPageImageCreator pageImageCreator;
	/**
	 * Empty for HTML, where divs give the layout, and a newline for plain text.
	 */
	private String lineEndString;
	private String welcomeText;
	private String tagText;
	// 10011 = plain text, 10012 = HTML
	private int contentType = 10011;
	
	/**
	 * Holds attachment path strings in the order the sections supply them, with no check for
	 * duplicates across sections.
	 */
	private List attachments = new ArrayList();
	
	private String subject;
	
	public EmailBody() {
		super();
	}
	
	public EmailBody(EmailMessageGroup messageGroup, User sender, String additionalComments, DataServices ds, int contentType, ProjectPageImageCreator pageImageCreator) {
		this();
		
		this.pageImageCreator = pageImageCreator;
		this.lineEndString = (contentType == 10012 ? "" : "\n");
		
		this.contentType = contentType;
		
		LOG.debug(messageGroup);
		
		this.welcomeText = createWelcomeLine(sender.getFormattedName(), ds.getDataAccess().select().concept(messageGroup.getID()).getTitle(), contentType);
		this.tagText = createTagLine(contentType);
		
		this.subject = "Subject: " + ds.getDataAccess().select().concept(messageGroup.getID()).getTitle();
		
		// Must run after pageImageCreator and lineEndString are assigned, because buildContent
		// reads both fields.
		String content = buildContent(messageGroup, ds, contentType, additionalComments);
		if(contentType == 10012) {
			setContent("<html>" + buildHTMLHead() + buildHTMLBody(content) + "</html>");	
		}
		else{
			// For plain text this gives the welcome line, one blank line, the sections each ending
			// in a newline, then the tag line.
			setContent(welcomeText + lineEndString + lineEndString + content + lineEndString + tagText);
		}
	}
		
	private String buildHTMLBody(String content){
		return "<body>" + "<div>" + welcomeText + "</div>" + buildContentWrapper(content) + "<div>" + tagText + "</div>" + "</body>";
	}
	
	private String buildHTMLHead(){
		return "<head>" + buildStyleSheet() + "</head>";
	}
	
	private String buildStyleSheet(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<style type='text/css' title='text/css'>");
		buffer.append("<!--");
		buffer.append("html{margin:0;}");
		buffer.append("body{font-size:12px;font-family:verdana,arial,helvetica,sans-serif;width: 750px; margin: 10 auto 10px auto;background-color:#fff;}");
		buffer.append(".opening_msg{font-size:12px;margin-top:25px;margin-bottom:25px;}");
		buffer.append(".footer{margin-top:25px; }");
		buffer.append(".section_message{font-size:12px;font-weight:bold;margin-top:25px;color:#555;}");
		buffer.append(".section_item{margin-left:25px;}");
		buffer.append(".container{border:1px solid #777;padding:10px;background-color:#fff;}");
		buffer.append(".header{border:0px solid #777;padding:10px;height:85px;background-color:#fff;border-bottom:none;}");
		buffer.append(".content{border:0px solid #777;background-color:#fff;padding:10px;border-top:none;}");
		buffer.append(".title{font-size:24px;text-align:right;border-bottom:1px solid #777;padding:5px;color:#555;}");
		buffer.append("-->"); 
		buffer.append("</style>");

		return buffer.toString();
	}
	
	/**
	 * The cid: scheme points at a MIME part whose Content-ID is logo, so the logo only shows if
	 * the sender attaches a part under that ID.
	 */
	private String buildContentWrapper(String content){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<div class='container'>");
		
		buffer.append("<div class='header'>");
		buffer.append("<img src='cid:logo' alt='ProjectHub'/>");
		buffer.append("<div class='title'>Project Update</div>");
		buffer.append("</div>");
		
		buffer.append("<div class='content'>");
		buffer.append(content);
		buffer.append("</div>");

		buffer.append("</div>");
		
		return buffer.toString();
	}
	
	/**
	 * Sections are appended in a fixed order. Any section whose getAttachmentsPaths returns null
	 * adds text but no attachments.
	 */
	private String buildContent(EmailMessageGroup mg, DataServices ds, int contentType, String additionalComments) {
		StringBuffer buffer = new StringBuffer();	
		EmailBodySection ppc = new ProjectPagesChanged(mg, ds, contentType, pageImageCreator);
		buffer.append(ppc.getSection() + lineEndString);
		if(ppc.getAttachmentsPaths() != null){
			attachments.addAll(Arrays.asList(ppc.getAttachmentsPaths()));
		}
		
		EmailBodySection pmc = new ProjectMembersChanged(mg, ds, contentType);
		buffer.append(pmc.getSection() + lineEndString);
		if(pmc.getAttachmentsPaths() != null){
			attachments.addAll(Arrays.asList(pmc.getAttachmentsPaths()));
		}
		
		// 100 = documents added
		EmailBodySection pdc = new ProjectDocumentsChanged(mg, ds, 100, contentType);
		buffer.append(pdc.getSection() + lineEndString);
		if(pdc.getAttachmentsPaths() != null){
			attachments.addAll(Arrays.asList(pdc.getAttachmentsPaths()));
		}
		
		// 101 = documents updated
		EmailBodySection pdcu = new ProjectDocumentsChanged(mg, ds, 101, contentType);
		buffer.append(pdcu.getSection() + lineEndString);
		if(pdcu.getAttachmentsPaths() != null){
			attachments.addAll(Arrays.asList(pdcu.getAttachmentsPaths()));
		}
		
		EmailBodySection prc = new ProjectRemarksChanged(mg, ds, contentType);
		buffer.append(prc.getSection() + lineEndString);
		
		// In HTML the free-text comments are escaped before insertion; in plain text they are
		// appended as given.
		if(additionalComments != null && contentType == 10012){
			buffer.append("<div class='section_message'>Comments:</div>");
			buffer.append("<div class='section_item'>" + escapeHTML(additionalComments) + "</div>");
		}
		else if(additionalComments != null){
			buffer.append("Comments:\n" + additionalComments + lineEndString);
		}
		
		// Remark attachments are collected after the comments are appended, so they still come
		// last in the attachment list.
		if(prc.getAttachmentsPaths() != null){
			attachments.addAll(Arrays.asList(prc.getAttachmentsPaths()));
		}
		
		return buffer.toString();
	}
	
	/**
	 * Joins the paths with semicolons and no trailing separator. For example, ["a.png", "b.pdf"]
	 * gives "a.png;b.pdf", and an empty list gives "".
	 */
	public String getAttachments(){
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0; i < attachments.size(); i++){
			buffer.append((String)attachments.get(i));
			
			if(i < attachments.size() - 1){
				buffer.append(";");
			}
		}
		
		return buffer.toString();
	}
	
	public String getSubject(){
		return subject;
	}
	
	public int getType(){
		return contentType;
	}
	
	private String createWelcomeLine(String senderName, String projectName, int contentType) {
		String msg = "This email has been sent to you by ProjectHub on behalf of " + senderName + " to let you know of the latest updates to project " + projectName + ".";
		
		if(contentType == 10012) {
			// The whole message, including the sender name and the project title, is escaped, so a
			// title like R&D is shown as literal text in the HTML.
			return "<div class='opening_msg'>" + escapeHTML(msg) + "</div>";
		}
		else {
			return msg;
		}
	}
	
	private String createTagLine(int contentType) {
		String msg = "To learn more about the smarter alternative to email, visit";
		String url = "www.projecthub.example";
		
		if(contentType == 10012) {
			return "<div class='footer'>" + msg + "&nbsp;<a href='" + url + "'>" + url + "</a></div>";
		}
		else {
			return msg + " " + url;
		}
	}
	
	/**
	 * The text with &, <, > and " written as HTML entities, for user text (titles, names,
	 * comments) put into the HTML e-mail.
	 */
	public static String escapeHTML(String text) {
		// The ampersand is replaced first so the entities made by later replacements are not
		// escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". A null argument becomes the
		// text "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String toString() {
		// Appends the attachment list to the superclass string. hashCode and equals both rely on
		// this string.
		String str = super.toString();
		
		str += " [attachments=" + getAttachments() + "]";
		
		return str;
	}

	public int hashCode() {
		int result = 0;
		
		// Hashes the same string that equals compares, so equal bodies always get equal hash
		// codes.
		result = HashCodeUtility.hashCode(result, this.toString());
		
		return result;
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof EmailBody){
			EmailBody body = (EmailBody)obj;
			
			// Two bodies are equal only when both their superclass strings and their attachment
			// lists match exactly.
			if(body.toString().equals(this.toString())){
				return true;
			}
		}
		return false;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		// SERIAL VERSION ID
		out.writeLong(localSerialVersionUID);
		
		// The subject and the attachment list follow the content type; a body stored without
		// them reads back with none.
		try{
			// The write order here must match the read order in readExternal.
			out.writeInt(contentType);
			out.writeObject(subject);
			out.writeObject(attachments);
		}catch(Exception ex){
		}
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		// SERIAL VERSION ID
		in.readLong();
		
		// Only the content type, subject and attachments are restored here. The welcome, tag and
		// line-end strings and the image creator are not serialized, so they stay unset after
		// reading.
		try{
			contentType = in.readInt();
			subject = (String)in.readObject();
			attachments = (List)in.readObject();
		}catch(Exception ex){
		}
	}
}
