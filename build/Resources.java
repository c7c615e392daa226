/*
 * Packages the app's resources with aapt and prepares the build folder for tests; the only
 * argument is the build folder, and the working directory must be the project root because the
 * source paths are resolved from it. R.java's numbers are read first and matched against the names
 * that the res folders define, and the result is written as ids.xml and public.xml so that aapt
 * assigns those same numbers. aapt then packages app.ap_ and writes the library R classes. Last, a
 * hosts file and Robolectric's test_config.properties are written, both pointing into the build
 * folder.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build step (run by Maven as `java build/Resources.java target`): packages the app's resources with Debian's aapt,
 * pinning every resource that the given R.java names to R.java's number (public.xml and ids.xml generated into
 * target/res-ids), writes the library R classes into target/generated-sources/r and Robolectric's test_config, and
 * copies stubs/hosts into the build folder (a build in another folder gets its own loopback address, so that two
 * builds can run their tests, each with its server replacement, at once).
 */
public class Resources {

	/**
	 * Resource folders of the libraries, relative to the build folder; a folder that does not
	 * exist is skipped.
	 */
	static final String[] LIBRARY_RES = { "aar/pulltorefresh/res", "aar/cropper/res" };

	public static void main(String[] args) throws Exception {
		Path target = Paths.get(args[0]).toAbsolutePath();
		Path base = Paths.get("").toAbsolutePath();
		String rJava = Files.readString(base.resolve("src/main/java/com/norritor/R.java"));

		// R.java: type -> name -> id
		Map<String, Map<String, String>> given = new TreeMap<>();
		// Each inner class of R.java ends at a newline followed by four spaces and "}", so R.java
		// must keep that indentation; DOTALL lets a class body span lines, and the lazy match
		// stops at the class's own closing brace.
		Matcher cls = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(rJava);
		while (cls.find()) {
			Map<String, String> names = given.computeIfAbsent(cls.group(1), k -> new TreeMap<>());
			// Only fields whose value starts with 0x7f are kept, so array fields and fields of
			// other number forms are ignored.
			Matcher f = Pattern.compile("int (\\w+)\\s*=\\s*(0x7f[0-9a-fA-F]+);").matcher(cls.group(2));
			while (f.find())
				names.put(f.group(1), f.group(2));
		}

		// src/main/res always comes first; the aapt command below relies on that when it adds the
		// other folders.
		List<Path> resDirs = new ArrayList<>();
		resDirs.add(base.resolve("src/main/res"));
		for (String lib : LIBRARY_RES)
			if (Files.isDirectory(target.resolve(lib)))
				resDirs.add(target.resolve(lib));

		// names the res folders define
		Set<String> defined = new HashSet<>();
		// The value tags whose name attribute defines an entry; an attr counts only when it has a
		// format attribute or a body, so a plain reference such as <attr name="x"/> inside a
		// styleable is not taken as a definition.
		Pattern valuePattern = Pattern.compile("<(string|color|dimen|style|bool|integer|string-array|integer-array|array|plurals)\\s[^>]*?name=\"([^\"]+)\"");
		Pattern attrPattern = Pattern.compile("<attr\\s+name=\"(\\w+)\"\\s*(format=|>)");
		Pattern itemPattern = Pattern.compile("<item\\s[^>]*?type=\"(\\w+)\"[^>]*?name=\"([^\"]+)\"|<item\\s[^>]*?name=\"([^\"]+)\"[^>]*?type=\"(\\w+)\"");
		Pattern idPattern = Pattern.compile("@\\+id/(\\w+)");
		for (Path dir : resDirs) {
			List<Path> files;
			// A depth of 2 reaches the type folders and the files directly inside them.
			try (Stream<Path> s = Files.walk(dir, 2)) {
				files = s.filter(Files::isRegularFile).collect(Collectors.toList());
			}
			for (Path file : files) {
				// The resource type is the folder name up to its first "-", so
				// drawable-hdpi/bg.9.png yields "drawable".
				String type = file.getParent().getFileName().toString().split("-")[0];
				// The extension is removed together with any ".9", so bg.9.png becomes "bg".
				String name = file.getFileName().toString().replaceAll("(\\.9)?\\.\\w+$", "");
				// Files that are not XML contribute only their file name, because their text is
				// left empty.
				String text = file.toString().endsWith(".xml") ? Files.readString(file) : "";
				if (!type.equals("values"))
					defined.add(type + "/" + name);
				Matcher m = idPattern.matcher(text);
				while (m.find())
					defined.add("id/" + m.group(1));
				if (!type.equals("values"))
					continue;
				m = valuePattern.matcher(text);
				while (m.find()) {
					// string-array, integer-array and array all map to R's single "array" class;
					// dots in names become underscores, as R.java spells them.
					String t = m.group(1).endsWith("array") ? "array" : m.group(1);
					defined.add(t + "/" + m.group(2).replace('.', '_'));
				}
				m = attrPattern.matcher(text);
				while (m.find())
					defined.add("attr/" + m.group(1));
				m = itemPattern.matcher(text);
				while (m.find())
					defined.add(m.group(1) != null ? m.group(1) + "/" + m.group(2) : m.group(4) + "/" + m.group(3));
			}
		}

		// every id of R.java is declared; every defined name of R.java keeps R.java's number
		StringBuilder ids = new StringBuilder("<resources>\n");
		StringBuilder pub = new StringBuilder("<resources>\n");
		for (Map.Entry<String, Map<String, String>> type : given.entrySet()) {
			for (Map.Entry<String, String> e : type.getValue().entrySet()) {
				// Every id is declared in ids.xml and also pinned in public.xml, whether or not a
				// layout defines it; other types are pinned only when the res folders define the
				// name.
				if (type.getKey().equals("id"))
					ids.append("<item type=\"id\" name=\"").append(e.getKey()).append("\"/>\n");
				else if (!defined.contains(type.getKey() + "/" + e.getKey()))
					continue;
				// public.xml needs the style name as the styles file spells it, with dots, while
				// R.java spells it with underscores.
				String name = type.getKey().equals("style") ? styleName(e.getKey(), base) : e.getKey();
				pub.append("<public type=\"").append(type.getKey()).append("\" name=\"").append(name)
						.append("\" id=\"").append(e.getValue()).append("\"/>\n");
			}
		}
		Path values = target.resolve("res-ids/values");
		Files.createDirectories(values);
		Files.writeString(values.resolve("ids.xml"), ids.append("</resources>\n"));
		Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n"));

		Path gen = target.resolve("generated-sources/r");
		Files.createDirectories(gen);
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-M", "src/main/AndroidManifest.xml",
				"-S", "src/main/res", "-S", target.resolve("res-ids").toString()));
		// The first entry is src/main/res, which was already added above, so only the library
		// folders that exist are added here.
		for (Path dir : resDirs.subList(1, resDirs.size()))
			cmd.addAll(List.of("-S", dir.toString()));
		cmd.add("--auto-add-overlay");
		if (Files.isDirectory(base.resolve("src/main/assets")))
			cmd.addAll(List.of("-A", "src/main/assets"));
		cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-F", target.resolve("app.ap_").toString(),
				"-J", gen.toString(), "--extra-packages", "com.handmark.pulltorefresh.library:com.edmodo.cropper"));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("aapt failed");
		// Only the app's generated R.java is removed, so the R.java kept in src/main/java is the
		// app's only R class; the library R classes stay in the generated folder.
		Files.deleteIfExists(gen.resolve("com/norritor/R.java"));

		// The default target folder keeps 127.0.0.1. Any other folder gets 2 to 251 from its path
		// hash; for example, a hash of -1007 gives -1007 % 250 = -7, then 2 + 7, so the address is
		// 127.0.0.9.
		String address = target.equals(base.resolve("target")) ? "127.0.0.1" : "127.0.0." + (2 + Math.abs(target.hashCode() % 250));
		Files.writeString(target.resolve("hosts"), Files.readString(base.resolve("stubs/hosts")).replaceAll("127\\.0\\.0\\.1(?= +\\w+\\.)", address));

		Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
		Files.createDirectories(config.getParent());
		// Robolectric reads this file from the test classpath to find the packaged resources, the
		// manifest and the assets.
		Files.writeString(config, "android_resource_apk=" + target.resolve("app.ap_") + "\n"
				+ "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
				+ "android_merged_assets=" + base.resolve("src/main/assets") + "\n");
	}

	/** R.java writes a style's dots as underscores: use the name as the styles file spells it. */
	static String styleName(String rName, Path base) throws IOException {
		// Only the app's own values folder is searched; the first style whose underscored name
		// matches is returned, and the R name is kept if none matches.
		Path styles = base.resolve("src/main/res/values");
		if (!Files.isDirectory(styles))
			return rName;
		try (Stream<Path> s = Files.list(styles)) {
			for (Path f : s.collect(Collectors.toList())) {
				Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
				while (m.find())
					if (m.group(1).replace('.', '_').equals(rName))
						return m.group(1);
			}
		}
		return rName;
	}
}
