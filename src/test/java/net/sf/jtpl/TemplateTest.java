/*
 * Tests the jtpl Template, which marks blocks with BEGIN/END comments and fills {NAME} variables
 * set through assign. parse takes a dotted block path and appends that block's current text to its
 * parent. out returns what main produced.
 */
package net.sf.jtpl;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class TemplateTest {

	/**
	 * main holds a heading, a repeatable row with an optional nested tag block, and a footer that
	 * no test parses.
	 */
	private static final String LIST = "<html><!-- BEGIN: main --><h1>{TITLE}</h1><ul>"
			+ "<!-- BEGIN: row --><li>{ITEM}<!-- BEGIN: tag --> [{TAG}]<!-- END: tag --></li><!-- END: row -->"
			+ "</ul><!-- BEGIN: footer -->never shown<!-- END: footer --><!-- END: main --></html>";

	@Test
	public void repeatedAndNestedBlocksBuildAList() {
		Template tpl = new Template(LIST);
		tpl.assign("ITEM", "first");
		tpl.assign("TAG", "new");
		// Inner blocks are parsed before their parents: tag goes into the current row, then that
		// row into main; the second row skips tag, so it shows no [new].
		tpl.parse("main.row.tag");
		tpl.parse("main.row");
		tpl.assign("ITEM", "second");
		tpl.parse("main.row");
		tpl.assign("TITLE", "Sessions");
		// Text outside main, such as the html tags, is left out of the output.
		tpl.parse("main");

		assertEquals("<h1>Sessions</h1><ul><li>first [new]</li><li>second</li></ul>", tpl.out());
	}

	@Test
	public void blockMissingFromTheTemplateIsSkipped() {
		Template tpl = new Template(LIST);
		// Parsing a block that does not exist does nothing, and unassigned variables come out
		// empty.
		tpl.parse("main.nosuchblock");
		tpl.parse("main");

		assertEquals("<h1></h1><ul></ul>", tpl.out());
	}

	@Test
	public void textWithoutMainIsAnImplicitMainThatOutParses() throws Exception {
		// Without BEGIN: main, the whole text acts as main, and out parses it itself.
		Template tpl = new Template(new StringReader("<img src=\"{IMAGE}\"><!-- BEGIN: row -->{N};<!-- END: row -->"));
		tpl.assign("IMAGE", "a.jpg");
		tpl.assign("N", "1");
		tpl.parse("main.row");
		tpl.assign("N", "2");
		tpl.parse("main.row");

		assertEquals("<img src=\"a.jpg\">1;2;", tpl.out());
	}

	@Test
	public void valuesAreInsertedLiterally() {
		Template tpl = new Template("<!-- BEGIN: main -->{PRICE}|{CSS}<!-- END: main -->");
		// $ and backslashes are kept as they are, and a {CSS} inside a value is not substituted a
		// second time.
		tpl.assign("PRICE", "$1 costs $0 \\1 {CSS}");
		tpl.assign("CSS", "a{color:red}");
		tpl.parse("main");

		assertEquals("$1 costs $0 \\1 {CSS}|a{color:red}", tpl.out());
	}

	@Test(expected = IllegalStateException.class)
	public void explicitMainMustBeParsedBeforeOut() {
		// out throws when an explicit main block was never parsed.
		new Template(LIST).out();
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullValueIsRefused() {
		new Template(LIST).assign("TITLE", null);
	}
}
