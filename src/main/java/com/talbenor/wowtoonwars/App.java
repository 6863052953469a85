package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The application object: the state that every screen shares, the game's reference tables and
 * the formatting helpers of the rank lists.
 */
public class App extends Application {

	public Activity act;
	public Typeface font;
	public String deviceId = "";
	public int height, width;
	public float density = 1;

	/** Slots 0..3 are faction, zone, realm slug and guild. An empty string means the filter is off. */
	public String[] filters = {"", "", "", ""};
	/** The filters that a temporary filter (set from Graphs) replaced, restored when Stats closes. */
	public String[] prevFilters = {"", "", "", ""};
	public boolean tempFilter = false;

	public CharsDB charsdb;
	public StatsDB statsdb;

	/** Parallel lists: index i describes one realm. */
	public ArrayList<String> realmZones = new ArrayList<String>();
	public ArrayList<String> realmNames = new ArrayList<String>();
	public ArrayList<String> realmSlugs = new ArrayList<String>();

	public String REALMS_US = "{\"realms\":["
			+ "{\"name\":\"Aerie Peak\",\"slug\":\"aerie-peak\"},"
			+ "{\"name\":\"Area 52\",\"slug\":\"area-52\"},"
			+ "{\"name\":\"Argent Dawn\",\"slug\":\"argent-dawn\"},"
			+ "{\"name\":\"Illidan\",\"slug\":\"illidan\"},"
			+ "{\"name\":\"Stormrage\",\"slug\":\"stormrage\"},"
			+ "{\"name\":\"Tichondrius\",\"slug\":\"tichondrius\"},"
			+ "{\"name\":\"Wyrmrest Accord\",\"slug\":\"wyrmrest-accord\"}]}";
	public String REALMS_EU = "{\"realms\":["
			+ "{\"name\":\"Argent Dawn\",\"slug\":\"argent-dawn\"},"
			+ "{\"name\":\"Draenor\",\"slug\":\"draenor\"},"
			+ "{\"name\":\"Kazzak\",\"slug\":\"kazzak\"},"
			+ "{\"name\":\"Ragnaros\",\"slug\":\"ragnaros\"},"
			+ "{\"name\":\"Silvermoon\",\"slug\":\"silvermoon\"},"
			+ "{\"name\":\"Twisting Nether\",\"slug\":\"twisting-nether\"}]}";

	/** The stat that Stats shows next; 0 is the overall ranking. */
	public int moveToStat = 0;
	/** The toon that Chars shows next; an empty name shows the latest viewed toon. */
	public String moveToZone = "", moveToURealm = "", moveToName = "";
	public boolean viewFavs = false;
	/** Set by the home menu item: every screen closes itself on resume until Main clears it. */
	public boolean goHome = false;
	public Toon toon;
	/** The number of toons that the last ranking was computed on. */
	public int nbToons = 0;

	/** The stats ranked by the ranking service; id 0 is the overall ranking. */
	public enum Stats {
		ALL(0, "Overall", R.drawable.button_stats, "SUM", "The sum of all the stats below."),
		ACH(1, "Achievements", R.drawable.stat_achieve, "ACHIEVE", "Achievement points earned."),
		QST(2, "Quests", R.drawable.stat_quests, "QUESTS", "Quests completed."),
		REP(3, "Reputations", R.drawable.stat_rep, "REPS", "Factions at Exalted standing."),
		PET(4, "Pets", R.drawable.stat_pets, "PETS", "Different companion pets collected."),
		MNT(5, "Mounts", R.drawable.stat_mounts, "MOUNTS", "Mounts collected."),
		NOR(6, "Normal Bosses", R.drawable.stat_normal, "NORMAL", "Raid bosses killed in normal mode."),
		HER(7, "Heroic Bosses", R.drawable.stat_heroic, "HEROIC", "Raid bosses killed in heroic mode."),
		ILV(8, "Item Level", R.drawable.stat_ilvl, "ILVL", "Average item level."),
		HKS(9, "Honorable Kills", R.drawable.stat_hk, "HKS", "Honorable kills in PvP."),
		ARE(10, "Arena Rating", R.drawable.stat_arena, "ARENA", "Best rating of the 2v2, 3v3 and 5v5 arena brackets."),
		BGS(11, "Rated BG", R.drawable.stat_bg, "BG", "Rated battleground rating.");

		public final int id;
		public final String name;
		public final int res;
		public final String field;
		public final String desc;

		Stats(int id, String name, int res, String field, String desc) {
			this.id = id;
			this.name = name;
			this.res = res;
			this.field = field;
			this.desc = desc;
		}
	}

	public enum Factions {
		ALLIANCE(0, "Alliance", R.drawable.faction_alliance),
		HORDE(1, "Horde", R.drawable.faction_horde);

		public final int id;
		public final String name;
		public final int res;

		Factions(int id, String name, int res) {
			this.id = id;
			this.name = name;
			this.res = res;
		}
	}

	/** The Armory's race ids, each with its male and female icons and its faction id. */
	public enum Races {
		HUMAN(1, R.drawable.race_human_male, R.drawable.race_human_female, 0),
		ORC(2, R.drawable.race_orc_male, R.drawable.race_orc_female, 1),
		DWARF(3, R.drawable.race_dwarf_male, R.drawable.race_dwarf_female, 0),
		NIGHTELF(4, R.drawable.race_nightelf_male, R.drawable.race_nightelf_female, 0),
		UNDEAD(5, R.drawable.race_undead_male, R.drawable.race_undead_female, 1),
		TAUREN(6, R.drawable.race_tauren_male, R.drawable.race_tauren_female, 1),
		GNOME(7, R.drawable.race_gnome_male, R.drawable.race_gnome_female, 0),
		TROLL(8, R.drawable.race_troll_male, R.drawable.race_troll_female, 1),
		GOBLIN(9, R.drawable.race_goblin_male, R.drawable.race_goblin_female, 1),
		BLOODELF(10, R.drawable.race_bloodelf_male, R.drawable.race_bloodelf_female, 1),
		DRAENEI(11, R.drawable.race_draenei_male, R.drawable.race_draenei_female, 0),
		WORGEN(22, R.drawable.race_worgen_male, R.drawable.race_worgen_female, 0),
		PANDAREN(24, R.drawable.race_pandaren_male, R.drawable.race_pandaren_female, -1),
		PANDAREN_A(25, R.drawable.race_pandaren_male, R.drawable.race_pandaren_female, 0),
		PANDAREN_H(26, R.drawable.race_pandaren_male, R.drawable.race_pandaren_female, 1);

		public final int id;
		public final int resm;
		public final int resf;
		public final int faction;

		Races(int id, int resm, int resf, int faction) {
			this.id = id;
			this.resm = resm;
			this.resf = resf;
			this.faction = faction;
		}
	}

	/** The Armory's class ids with their icons. */
	public enum Classes {
		WARRIOR(1, R.drawable.class_warrior),
		PALADIN(2, R.drawable.class_paladin),
		HUNTER(3, R.drawable.class_hunter),
		ROGUE(4, R.drawable.class_rogue),
		PRIEST(5, R.drawable.class_priest),
		DK(6, R.drawable.class_dk),
		SHAMAN(7, R.drawable.class_shaman),
		MAGE(8, R.drawable.class_mage),
		WARLOCK(9, R.drawable.class_warlock),
		MONK(10, R.drawable.class_monk),
		DRUID(11, R.drawable.class_druid);

		public final int id;
		public final int res;

		Classes(int id, int res) {
			this.id = id;
			this.res = res;
		}
	}

	public Stats getStat(int id) {
		for (Stats s : Stats.values()) if (s.id == id) return s;
		return null;
	}

	/** Any id but Horde's is shown as Alliance, as Chars does with the toon's background. */
	public Factions getFaction(int id) {
		return id == Factions.HORDE.id ? Factions.HORDE : Factions.ALLIANCE;
	}

	public Races getRace(int race) {
		for (Races r : Races.values()) if (r.id == race) return r;
		return null;
	}

	public int getFactionId(int race) {
		return getRace(race).faction;
	}

	public Classes getClass(int classId) {
		for (Classes c : Classes.values()) if (c.id == classId) return c;
		return null;
	}

	/** The realm's name for its slug, or the slug when the realm lists don't hold it. */
	public String getRealm(String zone, String slug) {
		for (int i = 0; i < realmSlugs.size(); i++) {
			if (realmZones.get(i).equals(zone) && realmSlugs.get(i).equals(slug)) return realmNames.get(i);
		}
		return slug;
	}

	/** The realm's slug for its name, or the name when the realm lists don't hold it. */
	public String getURealm(String zone, String name) {
		for (int i = 0; i < realmNames.size(); i++) {
			if (realmZones.get(i).equals(zone) && realmNames.get(i).equals(name)) return realmSlugs.get(i);
		}
		return name;
	}

	public String nbFormat(int nb) {
		return NumberFormat.getIntegerInstance().format(nb);
	}

	/** A rank as HTML; 0 means the toon is not ranked. */
	public String rankFormat(int rank) {
		if (rank <= 0) return "-";
		return "<b>#" + nbFormat(rank) + "</b>";
	}

	/** Rank colours follow the game's item qualities, from legendary down to common. */
	public String rankColor(int rank) {
		if (rank <= 0) return "#808080";
		if (rank == 1) return "#ff8000";
		if (rank <= 10) return "#a335ee";
		if (rank <= 100) return "#0070dd";
		if (rank <= 1000) return "#1eff00";
		return "#ffffff";
	}

	/** Upper-cases the first letter of each word. */
	public String capitalize(String str) {
		StringBuilder sb = new StringBuilder(str);
		for (int i = 0; i < sb.length(); i++) {
			if (i == 0 || sb.charAt(i - 1) == ' ') sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Downloads the toon's thumbnail in the background, keeps it as the private file "<id>.jpg"
	 * that Chars and Recent read back, and shows it.
	 */
	public void downloadItemImage(final String url, final Toon toon, final ImageView imageView) {
		new AsyncTask<Void, Void, Bitmap>() {
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
					in.close();
					byte[] image = bytes.toByteArray();
					FileOutputStream fos = openFileOutput(toon.id + ".jpg", MODE_PRIVATE);
					fos.write(image);
					fos.close();
					return BitmapFactory.decodeByteArray(image, 0, image.length);
				} catch (Exception e) {
					return null;
				}
			}

			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && imageView != null) imageView.setImageBitmap(bitmap);
			}
		}.execute();
	}

	/** A toon read from the Armory, with its ranks from the ranking service. */
	public class Toon {
		public int id;
		public String zone, urealm, realm, name;
		public String data = "";
		public long date;
		public int level, race, gender, type;
		public int achieve;
		public String gName = "";
		public int gLevel;
		public int mounts, pets, quests, ilvl, reps, normal, heroic, hks, arena, bg;
		public String ranks = "";
		public int r_achieve, r_quests, r_reps, r_pets, r_mounts, r_normal, r_heroic, r_ilvl, r_hks, r_arena, r_bg;
		public int rank;
		public long updated;
		public String sUpdated = "";
		public int fav;

		public Toon(String zone, String urealm, String name) {
			this.zone = zone;
			this.urealm = urealm;
			this.realm = getRealm(zone, urealm);
			this.name = name;
		}

		public void setData(String data) { this.data = data; }
		public void setDate(long date) { this.date = date; }

		public void setMainStats(int level, int race, int gender, int type) {
			this.level = level;
			this.race = race;
			this.gender = gender;
			this.type = type;
		}

		public void setAchieve(int achieve) { this.achieve = achieve; }

		public void setGuild(String gName, int gLevel) {
			this.gName = gName;
			this.gLevel = gLevel;
		}

		public void setMounts(int mounts) { this.mounts = mounts; }
		public void setPets(int pets) { this.pets = pets; }
		public void setQuests(int quests) { this.quests = quests; }
		public void setiLvl(int ilvl) { this.ilvl = ilvl; }
		public void setReps(int reps) { this.reps = reps; }

		public void setBossKills(int normal, int heroic) {
			this.normal = normal;
			this.heroic = heroic;
		}

		public void setHKs(int hks) { this.hks = hks; }
		public void setBG(int bg) { this.bg = bg; }
		public void setArena(int arena) { this.arena = arena; }
		public void setId(int id) { this.id = id; }
		public void setFav(int fav) { this.fav = fav; }

		/**
		 * Reads the ranking service's answer: the rank in each stat, in the order exportToon sends
		 * the stats (achievements, pets, mounts, reputations, quests, normal, heroic, item level,
		 * honorable kills, arena, rated BG), then the overall rank and the number of toons ranked.
		 * An answer that can't be read leaves the ranks as they were.
		 */
		public void setRanks(String ranks) {
			int[] r = new int[13];
			try {
				String[] s = ranks.split("[|]");
				for (int i = 0; i < r.length; i++) r[i] = Integer.parseInt(s[i].trim());
			} catch (Exception e) {
				return;
			}
			this.ranks = ranks;
			r_achieve = r[0];
			r_pets = r[1];
			r_mounts = r[2];
			r_reps = r[3];
			r_quests = r[4];
			r_normal = r[5];
			r_heroic = r[6];
			r_ilvl = r[7];
			r_hks = r[8];
			r_arena = r[9];
			r_bg = r[10];
			rank = r[11];
			nbToons = r[12];
		}

		/** Keeps the ranking's date, and its text with a long date and a short time. */
		public void setUpdated(long updated) {
			this.updated = updated;
			sUpdated = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault()).format(new Date(updated));
		}
	}
}
