/*
 * Holds the five parts of a command's help page and formats them as text. The constructor replaces
 * any null string with "" and any null list with one shared, empty, static list, so toString never
 * meets a null part. The lists passed in are kept by reference, not copied. toString prints NAME,
 * SYNOPSIS and DESCRIPTION, then one indented line per option and per example, each item written
 * through string concatenation.
 */
package com.caltavel.terminal.cmds;

import java.util.ArrayList;
import java.util.List;

public class ManPage
{
	/**
	 * Shared by every instance built with a null list. It is only read here, so sharing it does
	 * not mix up pages.
	 */
	private static final List _emptyList = new ArrayList(0);
	private static final String INDENT = "   ";

	private String name;
	private String synopsis;
	private String description;
	private List options;				// options applicable to this command
	private List examples;				// examples showing command usage

	/**
	 * Gives a page where every section is empty: three blank strings and two empty lists.
	 */
	public ManPage()
	{
		this(null, null, null, null, null);
	}

	public ManPage(String name, String synopsis, String description, List options, List examples)
	{
		this.name = (name != null) ? name : "";
		this.synopsis = (synopsis != null) ? synopsis : "";
		this.description = (description != null) ? description : "";
		this.options = (options != null) ? options : _emptyList;
		this.examples = (examples != null) ? examples : _emptyList;
	}

	@Override
	public String toString()
	{
		// The text starts with a newline. Sections are separated by a blank line, and the option
		// and example sections end with two newlines each, so the output ends with blank lines.
		StringBuffer buf = new StringBuffer("\n");

		buf.append("NAME:");
		buf.append("\n");
		buf.append(INDENT + name);
		buf.append("\n\n");
		buf.append("SYNOPSIS:");
		buf.append("\n");
		buf.append(INDENT + synopsis);
		buf.append("\n\n");
		buf.append("DESCRIPTION:");
		buf.append("\n");
		buf.append(INDENT + description);
		buf.append("\n\n");

		buf.append("The following options are available:");
		buf.append("\n");

		for(int i = 0; i < options.size(); i++)
			buf.append(INDENT + options.get(i) + "\n");

		buf.append("\n\n");
		buf.append("EXAMPLES:");
		buf.append("\n");

		for(int i = 0; i < examples.size(); i++)
			buf.append(INDENT + examples.get(i) + "\n");

		buf.append("\n\n");

		return buf.toString();
	}
}
