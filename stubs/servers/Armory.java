package servers;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the game's Armory web API, a game's server that is not rebuilt here: it serves the
 * toons kept as one-line JSON files in stubs/armory/ZONE/REALM-SLUG/NAME.json, answers 404 for any
 * other toon, and the same small picture for every thumbnail.
 */
public class Armory {
	static File data;

	static Proxy.Answer answer(String host, String path) throws Exception {
		String zone = host.substring(0, host.indexOf('.'));
		String[] parts = path.split("/");
		// /api/wow/character/{realm}/{name}
		if (path.startsWith("/api/wow/character/") && parts.length == 6) {
			String name = URLDecoder.decode(parts[5], StandardCharsets.UTF_8).toLowerCase();
			File toon = new File(data, zone + "/" + parts[4] + "/" + name + ".json");
			if (toon.isFile()) return new Proxy.Answer(200, "application/json; charset=utf-8", Files.readAllBytes(toon.toPath()));
		}
		// /static-render/{zone}/{thumbnail}
		if (path.startsWith("/static-render/")) {
			return new Proxy.Answer(200, "image/png", Files.readAllBytes(new File(data, "thumbnail.png").toPath()));
		}
		return Proxy.Answer.text(404, "{\"status\":\"nok\", \"reason\": \"Character not found.\"}");
	}
}
