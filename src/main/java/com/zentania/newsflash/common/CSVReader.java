package com.zentania.newsflash.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal CSV parser. Quoted fields may contain separators, doubled quote chars for a literal
 * quote, and line breaks.
 */
public class CSVReader {

	private BufferedReader reader;

	private boolean hasNext = true;

	private char separator;

	private char quoteChar;

	private int skipLines;

	private boolean headerSkipped;

	/**
	 * Constructs CSVReader using a comma for the separator.
	 * 
	 * @param reader
	 *            the reader to an underlying CSV source.
	 * @param skipLines
	 *            the number of lines to skip before returning values
	 */
	public CSVReader(Reader reader, int skipLines) {
		this(reader, ',', '"', skipLines);
	}

	/**
	 * Constructs CSVReader with supplied separator and quote char.
	 * 
	 * @param reader
	 *            the reader to an underlying CSV source.
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 * @param skipLines
	 *            the number of lines to skip before returning values
	 */
	public CSVReader(Reader reader, char separator, char quotechar, int skipLines) {
		this.reader = new BufferedReader(reader);
		this.separator = separator;
		this.quoteChar = quotechar;
		this.skipLines = skipLines;
	}

	/**
	 * Reads the next line from the buffer and converts to a string array.
	 * 
	 * @return a string array with each comma-separated element as a separate
	 *         entry.
	 * 
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	public String[] readNext() throws IOException {
		String[] result = null;
		String nextLine = getNextLine();
		// Once the source is exhausted, this and every later call return null.
		if (hasNext) {
			result = parseLine(nextLine);
		}
		return result;
	}

	/**
	 * Reads the next line from the file.
	 * 
	 * @return the next line from the file without trailing newline
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	private String getNextLine() throws IOException {
		// The skipLines header lines are consumed once, on the first read.
		if (!headerSkipped) {
			for (int i = 0; i < skipLines; i++) {
				reader.readLine();
			}
			headerSkipped = true;
		}
		String nextLine = reader.readLine();
		if (nextLine == null) {
			hasNext = false;
		}
		return hasNext ? nextLine : null;
	}

	/**
	 * Parses an incoming String and returns an array of elements.
	 * 
	 * @param nextLine
	 *            the string to parse
	 * 
	 * @return the comma-tokenized list of elements, or null if nextLine is null
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	private String[] parseLine(String nextLine) throws IOException {

		if (nextLine == null) {
			return null;
		}

		List<String> tokensOnThisLine = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		do {
			// A quoted field spanning lines is continued by reading the next physical line. If
			// input ends mid-quote, whatever was read so far is returned as the last token.
			if (inQuotes) {
				// continuing a quoted section, reappend newline
				sb.append("\n");
				nextLine = getNextLine();
				if (nextLine == null) {
					break;
				}
			}
			for (int i = 0; i < nextLine.length(); i++) {

				char c = nextLine.charAt(i);
				if (c == quoteChar) {
					// this gets complex... the quote may end a quoted block, or escape another quote.
					// do a 1-char lookahead:
					if (inQuotes // we are in quotes, therefore there can be escaped quotes in here.
							&& nextLine.length() > (i + 1) // there is indeed another character to check.
							&& nextLine.charAt(i + 1) == quoteChar) { // ..and that char. is a quote also.
						// we have two quote chars in a row == one quote char, so consume them both and
						// put one on the token. we do *not* exit the quoted text.
						sb.append(nextLine.charAt(i + 1));
						i++;
					} else {
						// A quote that neither opens nor closes a field (not adjacent to a
						// separator and not near the line start) is kept literally. Example:
						// a,bc"d"ef,g yields bc"d"ef.
						inQuotes = !inQuotes;
						// the tricky case of an embedded quote in the middle: a,bc"d"ef,g
						if (i > 2 && // not on the beginning of the line
								nextLine.charAt(i - 1) != this.separator && // not at the beginning of an escape sequence
								nextLine.length() > (i + 1) &&
								nextLine.charAt(i + 1) != this.separator // not at the	end of an escape sequence
						) {
							sb.append(c);
						}
					}
				} else if (c == separator && !inQuotes) {
					tokensOnThisLine.add(sb.toString());
					sb = new StringBuffer(); // start work on next token
				} else {
					sb.append(c);
				}
			}
		} while (inQuotes);
		// The final token is always added, so an empty line yields one empty string and a trailing
		// separator yields a trailing empty field.
		tokensOnThisLine.add(sb.toString());
		return tokensOnThisLine.toArray(new String[tokensOnThisLine.size()]);
	}

	/**
	 * Closes the underlying reader.
	 * 
	 * @throws IOException
	 *             if the close fails
	 */
	public void close() throws IOException {
		reader.close();
	}

}
