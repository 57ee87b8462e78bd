// Stand-in for net.sf.jtpl.Template (jtpl HTML template engine), which no Maven registry serves.
// Written from the app's calls: blocks <!-- BEGIN: name --> ... <!-- END: name -->, nested and
// addressed by a dotted path from "main"; variables {NAME}; assign, parse and out.
package net.sf.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template is split into blocks. parse(path) renders the block with the current variables and the
 * output its child blocks have collected since their own last use, then adds the result to the
 * block's own output; so parsing a row block several times builds a list. out() returns the output
 * of "main". A text without a "main" block is taken as the body of an implicit main, which out()
 * parses itself.
 */
public class Template {

	private static final Pattern TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w-]+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\}");
	private static final String MAIN = "main";

	/** One block of the template. Its parts are Strings (text), Variables and child Blocks. */
	private static class Block {
		final String path;
		final List<Object> parts = new ArrayList<Object>();
		final StringBuilder output = new StringBuilder();
		boolean parsed;

		Block(String path) {
			this.path = path;
		}
	}

	private static class Variable {
		final String name;

		Variable(String name) {
			this.name = name;
		}
	}

	private final HashMap<String, Block> blocks = new HashMap<String, Block>();
	private final HashMap<String, String> variables = new HashMap<String, String>();
	private final boolean implicitMain;

	public Template(String source) {
		if (source == null) {
			throw new IllegalArgumentException("template source is null");
		}
		Block root = new Block("");
		build(source, root);
		Block main = blocks.get(MAIN);
		if (main == null) {
			// No explicit main: the whole text is the main block.
			blocks.clear();
			main = new Block(MAIN);
			blocks.put(MAIN, main);
			build(source, main);
			implicitMain = true;
		}
		else {
			implicitMain = false;
		}
	}

	public Template(Reader reader) throws IOException {
		this(readAll(reader));
	}

	private static String readAll(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int len;
		while ((len = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, len);
		}
		return sb.toString();
	}

	/**
	 * Splits source into the parts of top. Blocks found inside top get the path of top plus their
	 * name; the blocks at the outermost level are named by their own name.
	 */
	private void build(String source, Block top) {
		ArrayList<Block> open = new ArrayList<Block>();
		open.add(top);
		Matcher tag = TAG.matcher(source);
		int pos = 0;
		while (tag.find()) {
			Block current = open.get(open.size() - 1);
			addText(current, source.substring(pos, tag.start()));
			pos = tag.end();
			String name = tag.group(2);
			if (tag.group(1).equals("BEGIN")) {
				String path = current.path.length() == 0 ? name : current.path + "." + name;
				if (blocks.containsKey(path)) {
					throw new IllegalArgumentException("block " + path + " is defined twice");
				}
				Block child = new Block(path);
				blocks.put(path, child);
				current.parts.add(child);
				open.add(child);
			}
			else {
				if (open.size() == 1 || !current.path.substring(current.path.lastIndexOf('.') + 1).equals(name)) {
					throw new IllegalArgumentException("END: " + name + " does not close an open block");
				}
				open.remove(open.size() - 1);
			}
		}
		if (open.size() > 1) {
			throw new IllegalArgumentException("block " + open.get(open.size() - 1).path + " has no END");
		}
		addText(open.get(0), source.substring(pos));
	}

	private static void addText(Block block, String text) {
		Matcher var = VARIABLE.matcher(text);
		int pos = 0;
		while (var.find()) {
			if (var.start() > pos) {
				block.parts.add(text.substring(pos, var.start()));
			}
			block.parts.add(new Variable(var.group(1)));
			pos = var.end();
		}
		if (pos < text.length()) {
			block.parts.add(text.substring(pos));
		}
	}

	/** Sets {varName} for every later parse; the value is inserted as it is. */
	public void assign(String varName, String varData) {
		if (varName == null || varData == null) {
			throw new IllegalArgumentException("assign(" + varName + ", " + varData + "): null is not allowed");
		}
		variables.put(varName, varData);
	}

	/**
	 * Renders the block at blockName (e.g. "main.about.details.row") and adds it to that block's
	 * output. A block the template does not have is skipped, since themes need not hold every block.
	 */
	public void parse(String blockName) {
		Block block = blocks.get(blockName);
		if (block == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Object part : block.parts) {
			if (part instanceof String) {
				sb.append((String) part);
			}
			else if (part instanceof Variable) {
				String value = variables.get(((Variable) part).name);
				if (value != null) {
					sb.append(value);
				}
			}
			else {
				Block child = (Block) part;
				sb.append(child.output);
				child.output.setLength(0);
			}
		}
		block.output.append(sb);
		block.parsed = true;
	}

	/** The output of main. An implicit main is parsed here; an explicit one must have been parsed. */
	public String out() {
		Block main = blocks.get(MAIN);
		if (implicitMain) {
			parse(MAIN);
		}
		else if (!main.parsed) {
			throw new IllegalStateException("main has not been parsed");
		}
		return main.output.toString();
	}
}
