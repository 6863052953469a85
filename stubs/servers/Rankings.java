package servers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A small working replacement for the app's ranking service: one in-memory store of the toons
 * sent to updateToon.php, from which every answer is computed. Each answer is one line of
 * '|'-separated fields.
 */
public class Rankings {
	/** The stats in the order that updateToon.php receives them, by the app's field names. */
	static final List<String> FIELDS = Arrays.asList("ACHIEVE", "PETS", "MOUNTS", "REPS", "QUESTS", "NORMAL", "HEROIC", "ILVL", "HKS", "ARENA", "BG");

	static class Toon {
		String zone, realm, name, guild;
		int faction;
		int[] stats = new int[FIELDS.size()];
		long added;

		/** A stat by field name; SUM, the overall ranking's field, adds all of them. */
		int value(String field) {
			if (field.equals("SUM")) return Arrays.stream(stats).sum();
			return stats[FIELDS.indexOf(field)];
		}
	}

	private static final Map<String, Toon> store = new LinkedHashMap<>();
	private static final Random random = new Random();

	public static synchronized void clear() {
		store.clear();
	}

	static synchronized Proxy.Answer answer(String path, Map<String, String> q) {
		switch (path) {
			case "/wowtoonwars/updateToon.php": return Proxy.Answer.text(200, updateToon(q));
			case "/wowtoonwars/getRandomToon.php": return Proxy.Answer.text(200, randomToon(q));
			case "/wowtoonwars/getStatRanks.php": return Proxy.Answer.text(200, statRanks(q));
			case "/wowtoonwars/getLatest.php": return Proxy.Answer.text(200, latest(q));
			case "/getGraphStats.php": return Proxy.Answer.text(200, graphStats(q.getOrDefault("style", "")));
			default: return Proxy.Answer.text(404, "ERROR|Unknown Page|9");
		}
	}

	/** Stores the toon, then answers its rank in each stat, its overall rank and the toon count. */
	static String updateToon(Map<String, String> q) {
		String key = q.get("zone") + "|" + q.get("realm") + "|" + q.get("name").toLowerCase();
		Toon toon = store.remove(key);
		if (toon == null) {
			toon = new Toon();
			toon.added = System.currentTimeMillis();
		}
		toon.zone = q.get("zone");
		toon.realm = q.get("realm");
		toon.name = q.get("name");
		toon.guild = q.getOrDefault("guild", "").toLowerCase();
		toon.faction = Integer.parseInt(q.get("faction"));
		String[] stats = q.get("stats").split("[|]");
		for (int i = 0; i < toon.stats.length; i++) toon.stats[i] = Integer.parseInt(stats[i]);
		store.put(key, toon);

		List<Toon> matching = matching(q);
		StringBuilder line = new StringBuilder();
		for (String field : FIELDS) line.append(rank(toon, field, matching)).append('|');
		return line.append(rank(toon, "SUM", matching)).append('|').append(matching.size()).toString();
	}

	static String randomToon(Map<String, String> q) {
		List<Toon> matching = matching(q);
		if (matching.isEmpty()) return "ERROR|No Match|5";
		Toon toon = matching.get(random.nextInt(matching.size()));
		return toon.zone + "|" + toon.realm + "|" + toon.name;
	}

	/** One page of a stat's ranking, best first, then the number of matching toons. */
	static String statRanks(Map<String, String> q) {
		String field = q.get("field");
		List<Toon> matching = matching(q);
		if (matching.isEmpty()) return "0";
		matching.sort(Comparator.comparingInt((Toon t) -> -t.value(field)).thenComparing(t -> t.name));
		StringBuilder line = new StringBuilder();
		for (Toon toon : page(matching, q)) {
			line.append(row(toon, toon.value(field), rank(toon, field, matching)));
		}
		return line.append(matching.size()).toString();
	}

	/** One page of the toons, newest first, each with its overall rank, then the toon count. */
	static String latest(Map<String, String> q) {
		List<Toon> all = new ArrayList<>(store.values());
		if (all.isEmpty()) return "0";
		all.sort(Comparator.comparingLong((Toon t) -> -t.added));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder line = new StringBuilder();
		for (Toon toon : page(all, q)) {
			line.append(row(toon, format.format(new Date(toon.added)), rank(toon, "SUM", all)));
		}
		return line.append(all.size()).toString();
	}

	/**
	 * Bars of label|Alliance count|Horde count|sum|rank, then the toon count and the bar count.
	 * Factions: Alliance and Horde, then one bar a zone. Realms: "slug##zone". Guilds: the name.
	 */
	static String graphStats(String style) {
		Map<String, int[]> bars = new LinkedHashMap<>();
		if (style.equals("factions")) {
			for (String label : new String[] {"Alliance", "Horde", "us", "eu"}) bars.put(label, new int[2]);
		}
		Map<String, int[]> groups = new TreeMap<>();
		for (Toon toon : store.values()) {
			if (toon.faction != 0 && toon.faction != 1) continue;
			if (style.equals("factions")) {
				bars.get(toon.faction == 0 ? "Alliance" : "Horde")[toon.faction]++;
				bars.get(toon.zone)[toon.faction]++;
			} else if (style.equals("realms")) {
				groups.computeIfAbsent(toon.realm + "##" + toon.zone, k -> new int[2])[toon.faction]++;
			} else if (style.equals("guilds") && !toon.guild.isEmpty()) {
				groups.computeIfAbsent(toon.guild, k -> new int[2])[toon.faction]++;
			}
		}
		groups.entrySet().stream().sorted((a, b) -> sum(b.getValue()) - sum(a.getValue())).forEach(e -> bars.put(e.getKey(), e.getValue()));
		if (bars.isEmpty()) return "0";
		List<String> labels = new ArrayList<>(bars.keySet());
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < labels.size(); i++) {
			// Factions rank against each other and zones against zones; realms and guilds all together.
			List<String> peers = style.equals("factions") ? labels.subList(i < 2 ? 0 : 2, i < 2 ? 2 : labels.size()) : labels;
			int value = sum(bars.get(labels.get(i)));
			int rank = 1 + (int) peers.stream().filter(l -> sum(bars.get(l)) > value).count();
			int[] counts = bars.get(labels.get(i));
			line.append(labels.get(i)).append('|').append(counts[0]).append('|').append(counts[1]).append('|').append(value).append('|').append(rank).append('|');
		}
		return line.append(store.size()).append('|').append(labels.size()).toString();
	}

	private static int sum(int[] counts) {
		return counts[0] + counts[1];
	}

	private static String row(Toon toon, Object value, int rank) {
		return toon.zone + "|" + toon.realm + "|" + toon.name + "|" + toon.faction + "|" + value + "|" + rank + "|";
	}

	/** 1 plus the number of toons in the list with a better value: equal values share a rank. */
	private static int rank(Toon toon, String field, List<Toon> among) {
		int value = toon.value(field);
		return 1 + (int) among.stream().filter(t -> t.value(field) > value).count();
	}

	private static List<Toon> page(List<Toon> toons, Map<String, String> q) {
		int perPage = Integer.parseInt(q.getOrDefault("perpage", "50"));
		int from = Math.max(0, (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * perPage);
		return toons.subList(Math.min(from, toons.size()), Math.min(from + perPage, toons.size()));
	}

	/** The stored toons that match the request's filters: ffaction, fzone, frealm and fguild. */
	private static List<Toon> matching(Map<String, String> q) {
		List<Toon> list = new ArrayList<>();
		for (Toon t : store.values()) {
			if (q.containsKey("ffaction") && !q.get("ffaction").equals("" + t.faction)) continue;
			if (q.containsKey("fzone") && !q.get("fzone").equals(t.zone)) continue;
			if (q.containsKey("frealm") && !q.get("frealm").equals(t.realm)) continue;
			if (q.containsKey("fguild") && !q.get("fguild").toLowerCase().equals(t.guild)) continue;
			list.add(t);
		}
		return list;
	}
}
