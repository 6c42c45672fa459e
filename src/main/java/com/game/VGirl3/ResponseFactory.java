/*
 * Builds the reply messages for named game requests, keeping the player's date progress in static
 * fields that persist between calls. handleRequest reads the request name and any payload fields
 * in a fixed order, then returns one or more GameContext replies, usually a header followed by
 * content entries. A first visit to the map for the current scene queues an invitation email. A
 * result for minigames 1 to 15 advances sceneIndex and points to Request Movie 1, 3 or 5, which in
 * turn launches minigame 27, 22 or 28. The result of that game sets its minigameDone flag, and the
 * flag turns on the matching Arcade entry. buildMovie packs the images, text and first follow-up
 * action into one "Movie" message.
 */
package com.game.VGirl3;

import com.al.game.events.GameContext;
import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static, so every caller shares one set of progress flags and one email list for as
 * long as the class stays loaded.
 */
public class ResponseFactory
{
	/**
	 * One flag per date minigame, in the order 27, 22, 28; an entry becomes 1 once that game's
	 * result arrives, and Arcade reads it.
	 */
	private static int[] minigameDone;
	/**
	 * Indexed by sceneIndex; entries are set to true on the first Request Map of each scene and
	 * are never reset here, so each scene queues at most one email.
	 */
	private static boolean[] mapVisited;
	private static boolean[] sceneUnlocked;
	/**
	 * Maps a scene index to the index used in girlNames, emailBodies and emailTags; here scene n
	 * uses entry n.
	 */
	private static final int[] girlIndex = { 0, 1, 2 };
	private static final String[] girlNames = { "Chloe", "Bree", "Chloe" };
	private static final String[] emailBodies = {
		"Hey Baby, meet me at Joe's Bar and Grill.  I'm feeling lonely, could you come and cheer me up? C U soon? Chloe",
		"Hi Sexy, I'm hanging out down at Joe's why don't you drop by?  I'm waiting.  See you at 10? XOXO,  Bree : )",
		"Hi Honey, meet me at my place, okay? Get here as soon as you can. I miss you! ;) Chloe" };
	private static final int[] emailTags = { 0, 1, 2 };
	private static final int maxEmails = 20;
	/**
	 * Each entry holds the girlIndex value of one received email, stored in arrival order from
	 * slot 0 up to emailCount - 1.
	 */
	private static int[] emailSlots;
	/**
	 * Read flags parallel to emailSlots; Request Email Status Update sets them by slot number.
	 */
	private static boolean[] emailRead;
	private static int emailCount = 0;
	private static String emailDate = "0";
	/**
	 * Cleared whenever Request Map is handled.
	 */
	public static boolean mapPending = false;
	/**
	 * Current date scene, 0 to 2; it is advanced by results of minigames 1 to 15 and wraps back to
	 * 0 after reaching 3.
	 */
	public static int sceneIndex = 0;
	
	static
	{
		// All three minigame flags start at 0, so Arcade shows only Empty entries until a date
		// minigame is finished.
		minigameDone = new int[3];
		mapVisited = new boolean[] { false, false, false };
		sceneUnlocked = new boolean[] { false, false, false };
		emailSlots = new int[maxEmails];
		emailRead = new boolean[maxEmails];
	}
	
	/**
	 * Holds the text of MainCanvas.totalScore as last sent for minigame 29 or 19.
	 */
	private static String score;
	
	/**
	 * Matches the request name against two separate if-chains and returns the replies built by the
	 * last branch that assigned them. A name that matches neither chain returns null.
	 */
	public static GameContext[] handleRequest(GameContext request)
	{
		GameContext[] responses = null;
		if (request.getName().equals("Request Email Sync"))
		{
			responses = new GameContext[1];
			// String.valueOf((byte) 1) gives "1", so the payload is the single character "1",
			// routed to the room map screen.
			responses[0] = new GameContext(1, "Email Sync", String.valueOf((byte) 1).getBytes(),
					new String[]{ RoomMapScreen.screenName });
		}
		else if (request.getName().equals("Request SMS Sync"))
		{
			responses = new GameContext[1];
			responses[0] = new GameContext(1, "SMS Sync", String.valueOf((byte) 1).getBytes(),
					new String[]{ RoomMapScreen.screenName });
		}
		else if (request.getName().equals("Request Next Minigame Details"))
		{
			// the date after those done: the first one at three, the others when she is invited
			MainCanvas canvas = (MainCanvas) VGirl3MIDlet.getInstance().getGameScreen();
			int done = canvas.getCompletedDates();
			byte[][] parts = new byte[2][];
			// The next date number is one past those completed, or -1 when five are done; for
			// example, 2 completed dates send "3".
			parts[0] = String.valueOf(done < 5 ? done + 1 : -1).getBytes();
			// The 180 is used only when no date is done and no event time is set (-1); otherwise
			// the canvas's next event time is sent unchanged.
			parts[1] = String.valueOf(done == 0 && canvas.getNextEventTime() == -1 ? 180 : canvas.getNextEventTime()).getBytes();
			responses = new GameContext[1];
			responses[0] = new GameContext(1, "Next Minigame Details",
					GameContext.join(parts), new String[]{ RoomMapScreen.screenName });
		}
		else if (request.getName().equals("Request Set Girl"))
		{
			String videoUrl = null;
			String text = "@@1@@||1||Chloe: Hello! Welcome to the V-girl game. Are you ready to begin? See ya!@@/1@@";
			String[] images = new String[1];
			images[0] = "/logo.jpg";
			GameContext[] actions = new GameContext[1];
			actions[0] = GameContext.forName("Request Map");
			responses = new GameContext[1];
			// Welcome movie with an empty speaker name, no video, the logo image and Request Map
			// as its follow-up.
			responses[0] = buildMovie("", videoUrl, text, images, actions, null);
		}
		else if (request.getName().equals("Request UnLocked scene")){
			responses = new GameContext[1];
			// The second chain below also matches this name and marks the current scene unlocked,
			// so the request gets both effects.
			responses[0] = GameContext.forName("Empty");
		}
		else if (request.getName().equals("Request Calendar"))
		{
			// A header that announces 8 items, followed by eight identical entries that differ
			// only in their last field.
			responses = new GameContext[9];
			responses[0] = new GameContext(1, "Calendar", new String("Inbox\n8\n").getBytes(), null);
			responses[1] = new GameContext(1, "Calendar Content", new String(
					"0\n0\n0\n1000\ncontent1").getBytes(), new String[]{ "Calendar" });
			responses[2] = new GameContext(1, "Calendar Content", new String(
					"0\n0\n0\n1000\ncontent2").getBytes(), new String[]{ "Calendar" });
			responses[3] = new GameContext(1, "Calendar Content", new String(
					"0\n0\n0\n1000\ncontent3").getBytes(), new String[]{ "Calendar" });
			responses[4] = new GameContext(1, "Calendar Content", new String(
					"0\n0\n0\n1000\ncontent4").getBytes(), new String[]{ "Calendar" });
			responses[5] = new GameContext(1, "Calendar Content", new String(
					"0\n0\n0\n1000\ncontent5").getBytes(), new String[]{ "Calendar" });
			responses[6] = new GameContext(1, "Calendar Content", new String(
					"0\n0\n0\n1000\ncontent6").getBytes(), new String[]{ "Calendar" });
			responses[7] = new GameContext(1, "Calendar Content", new String(
					"0\n0\n0\n1000\ncontent7").getBytes(), new String[]{ "Calendar" });
			responses[8] = new GameContext(1, "Calendar Content", new String(
					"0\n0\n0\n1000\ncontent8").getBytes(), new String[]{ "Calendar" });
		}
		else if (request.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[0])
				|| request.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[1])
				|| request.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[2])
				|| request.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[3])
				|| request.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[4]))
		{
			String videoUrl = null;
			String text = "@@1@@||1||Chloe: Hello! Welcome to the V-girl game. Are you ready to begin? See ya!@@/1@@";
			String[] images = new String[1];
			images[0] = "/logo.jpg";
			GameContext[] actions = new GameContext[1];
			actions[0] = GameContext.forName("Request Map");
			responses = new GameContext[1];
			// Same welcome movie as Request Set Girl, sent for any of the five final result
			// labels.
			responses[0] = buildMovie("", videoUrl, text, images, actions, null);
		}
		/*========== Intercept regular request and build appropriate responses ==========*/
		if (request.getName().equals("Request Minigame"))
		{
			responses = new GameContext[1];
			responses[0] = GameContext.forName(request.readString());
		}
		else if (request.getName().equals("Request Login"))
		{
			// The payload is read as a boolean and then an int, so the sender must write the
			// fields in that order.
			boolean isNewGame = request.readBoolean();
			int selectedGirl = request.readInt();
			responses = new GameContext[2];
			// Slot 1 is filled below. A returning player with selectedGirl <= 0 matches none of
			// the branches, and that slot stays null.
			responses[0] = new GameContext(1, "Login", String.valueOf((byte) 1).getBytes(), null);
			if (MainCanvas.userName.length() == 0)
			{
				// the name is refused: the player is asked for another one
				responses = new GameContext[] { new GameContext(1, "Login", "-1".getBytes(), null) };
			}
			else if (isNewGame && selectedGirl > 0)
			{
				String videoUrl = null;
				String text = "@@1@@||1||Chloe: Hello! Welcome to the V-girl game. Are you ready to begin? See ya!@@/1@@";
				String[] images = new String[1];
				images[0] = "/logo.jpg";
				GameContext[] actions = new GameContext[1];
				actions[0] = GameContext.forName("Request Map");
				responses[1] = buildMovie("", videoUrl, text, images, actions, null);
			}
			else if (isNewGame && selectedGirl <= 0)
			{
				responses[1] = GameContext.forName("Choose Girl");
			}
			else if (!isNewGame && selectedGirl > 0)
			{
				responses[1] = GameContext.forName("Map");
			}
		}
		else if (request.getName().equals("Request Map"))
		{
			// The map is being served, so no map request is outstanding anymore.
			mapPending = false;
			responses = new GameContext[1];
			// A repeat visit to the scene sends "0"; the first visit sends "1" and also queues
			// that scene's email.
			if (ResponseFactory.mapVisited[ResponseFactory.sceneIndex])
			{
				responses[0] = new GameContext(1, "Map", new String("0").getBytes(), null);
			}
			else
			{
				mapVisited[sceneIndex] = true;
				responses[0] = new GameContext(1, "Map", new String("1").getBytes(), null);
				
				//add email
				emailSlots[emailCount] = girlIndex[sceneIndex];
				emailRead[emailCount] = false;
				emailCount++;
			}
		}
		else if (request.getName().equals("Request Arcade"))
		{
			final int[] arcadeGames = { 27, 22, 28 };
			// One header plus five entry slots; each slot starts as Empty and is only replaced
			// when its game is done.
			responses = new GameContext[5 + 1];
			responses[0] = GameContext.forName("Arcade");
			for (int i = 1; i < 5 + 1; i++)
			{
				responses[i] = new GameContext(1, "Empty", null, new String[]{ "Arcade" });
			}
			// Slot i belongs to minigameDone[i - 1]; for example, after minigame 22 reports a
			// result, minigameDone[1] is 1 and slot 2 becomes a Request Minigame with payload
			// "22\n".
			for (int i = 1; i <= ResponseFactory.minigameDone.length; i++)
			{
				if (minigameDone[i - 1] == 1)
					responses[i] = new GameContext(1, "Request Minigame", (arcadeGames[i - 1] + "\n").getBytes(),
							new String[]{ "Arcade" });
			}
		}
		else if (request.getName().equals("Request UnLocked scene"))
		{
			// Only the flag for the current sceneIndex is set; the reply array comes from the
			// first chain.
			sceneUnlocked[sceneIndex] = true;
		}
		else if (request.getName().equals("Request Locker"))
		{
			responses = new GameContext[5 + 1];
			// The header is type 2 and announces five entries, matching the five slots after it.
			responses[0] = new GameContext(2, "Locker", "Locker\n5\n".getBytes(), new String[]{ "Locker" });
			for (int i = 1; i < 5 + 1; i++)
			{
				responses[i] = new GameContext(1, "Empty", null, new String[]{ "Locker" });
			}
			String[] videoUrls = new String[] {
				"rtsp://video.example:554/cp/un/cp26/3gp/test/cls2.3gp",
				"rtsp://video.example:554/cp/un/cp26/3gp/test/bls3.3gp",
				"rtsp://video.example:554/cp/un/cp26/3gp/test/cls5.3gp" };
			// The loop does not check minigameDone, so slots 1 to 3 always get a movie and slots 4
			// and 5 stay Empty. Each movie's follow-up action is the Locker header itself.
			for (int i = 1; i <= ResponseFactory.minigameDone.length; i++)
			{
				responses[i] = buildMovie("", videoUrls[i - 1], null, null, new GameContext[]{ responses[0] },
						new String[]{ "Locker", "Movie" });
			}
		}
		else if (request.getName().equals("Request Gallery"))
		{
			responses = new GameContext[5 + 1];
			responses[0] = new GameContext(2, "Gallery", "Gallery\n5\n".getBytes(), new String[]{ "Gallery" });
			for (int i = 1; i < 5 + 1; i++)
			{
				responses[i] = new GameContext(1, "Empty", null, new String[]{ "Gallery" });
			}
			final String[] photoUrls = new String[] { "/cmg2_g_p.jpg", "/bmg2_g_p.jpg", "/cmg3_g_p.jpg" };
			// As with Locker, the first three slots each get a photo movie whatever the progress,
			// and its follow-up is the Gallery header.
			for (int i = 1; i <= ResponseFactory.minigameDone.length; i++)
			{
				responses[i] = buildMovie("", null, null, new String[]{ photoUrls[i - 1] },
						new GameContext[]{ responses[0] }, new String[]{ "Gallery", "Movie" });
			}
		}
		else if (request.getName().equals("Request Game List"))
		{
			// The header announces 18 entries, and each entry carries one minigame id followed by
			// a newline.
			responses = new GameContext[18 + 1];
			responses[0] = new GameContext(1, "Game List", new String("Game List\n18\n").getBytes(), new String[]{ "Game List" });
			responses[1] = new GameContext(1, "Request Minigame", "1\n".getBytes(), new String[]{ "Game List" });
			responses[2] = new GameContext(1, "Request Minigame", "27\n".getBytes(), new String[]{ "Game List" });
			responses[3] = new GameContext(1, "Request Minigame", "19\n".getBytes(), new String[]{ "Game List" });
			responses[4] = new GameContext(1, "Request Minigame", "28\n".getBytes(), new String[]{ "Game List" });
			responses[5] = new GameContext(1, "Request Minigame", "26\n".getBytes(), new String[]{ "Game List" });
			responses[6] = new GameContext(1, "Request Minigame", "22\n".getBytes(), new String[]{ "Game List" });
			responses[7] = new GameContext(1, "Request Minigame", "29\n".getBytes(), new String[]{ "Game List" });
			responses[8] = new GameContext(1, "Request Minigame", "24\n".getBytes(), new String[]{ "Game List" });
			responses[9] = new GameContext(1, "Request Minigame", "16\n".getBytes(), new String[]{ "Game List" });
			responses[10] = new GameContext(1, "Request Minigame", "23\n".getBytes(), new String[]{ "Game List" });
			responses[11] = new GameContext(1, "Request Minigame", "18\n".getBytes(), new String[]{ "Game List" });
			responses[12] = new GameContext(1, "Request Minigame", "20\n".getBytes(), new String[]{ "Game List" });
			responses[13] = new GameContext(1, "Request Minigame", "30\n".getBytes(), new String[]{ "Game List" });
			responses[14] = new GameContext(1, "Request Minigame", "17\n".getBytes(), new String[]{ "Game List" });
			responses[15] = new GameContext(1, "Request Minigame", "25\n".getBytes(), new String[]{ "Game List" });
			responses[16] = new GameContext(1, "Request Minigame", "33\n".getBytes(), new String[]{ "Game List" });
			responses[17] = new GameContext(1, "Request Minigame", "32\n".getBytes(), new String[]{ "Game List" });
			responses[18] = new GameContext(1, "Request Minigame", "31\n".getBytes(), new String[]{ "Game List" });
		}
		else if (request.getName().equals("Request Phone Chat"))
		{
			// Each entry has the form kind, parent, text, link. The five G menus link to groups 1
			// to 5. Each Q names its group as parent and links to ids 6 to 30. Each A uses that id
			// as its parent and ends with -1.
			String[] chatContents = { "G\n-1\nHOBBIES\n1",//0
					"G\n-1\nPERSONAL INFO\n2",//1
					"G\n-1\nDREAMS\n3",//2
					"G\n-1\nDATING\n4",//3
					"G\n-1\nPHILOSOPHY\n5",//4
					"Q\n1\nI'm really into sports.\n6",//5
					"Q\n1\nI'm not that sporty.\n7",//6
					"Q\n1\nI like to read.\n8",//7
					"Q\n1\nI love to cook.\n9",//8
					"Q\n1\nComputer games rock!\n10",//9
					"Q\n2\nWhat are your measurements?\n11",//10
					"Q\n2\nTell me about your family.\n12",//11
					"Q\n2\nTell me about your friends.\n13",//12
					"Q\n2\nI love my job. How do you feel about yours?\n14",//13
					"Q\n2\nI hate my job.  How do you feel about yours?\n15",//14
					"Q\n3\nWhat are your dreams?\n16",//15
					"Q\n3\nI have dreams about you, but I can't go into details.\n17",//16
					"Q\n3\nI'd love to travel the world.\n18",//17
					"Q\n3\nI have no dreams.\n19",//18
					"Q\n3\nMy life was a nightmare until I met you.\n20",//19
					"Q\n4\nHow many guys have you dated?\n21",//20
					"Q\n4\nAm I your favorite boyfriend?\n22",//21
					"Q\n4\nWhat do you normally do on dates?\n23",//22
					"Q\n4\nMy dream date is to date two girls at once.\n24",//23
					"Q\n4\nI don't really get the whole \"monogamy\" thing.\n25",//24
					"Q\n5\nLife stinks and then you die.\n26",//25
					"Q\n5\nI like to take one day at a time.\n27",//26
					"Q\n5\nI think therefore I am.\n28",//27
					"Q\n5\nTo be or not to be? That is the question.\n29",//28
					"Q\n5\nCarpe diem!\n30",//29
					"A\n6\nMe too. In fact, I'm a personal trainer. We should work out together sometime. I love getting physical!\n-1",//30
					"A\n7\nNo problem, I'll take care of that. You might not think sports are fun, but when you do them with me, I assure you you'll change your mind.\n-1",//31
					"A\n8\nMe too. I'm more into non-fiction, but sometimes I like a good thriller. I can't stand scary books though, if I read something scary, then I can't sleep. Unless maybe you're there to keep me company...\n-1",//32
					"A\n9\nReally?! That's great, because I love to eat and I'm a horrible chef. I can't even make toast! I hope you'll cook for me someday.\n-1",//33
					"A\n10\nI couldn't agree with you more! They rock even more when they feature a hot girl like me--don't you agree!\n-1",//34
					"A\n11\nOh, I'm about 8,000 polygons give or take a few... How about you?\n-1",//35
					"A\n12\nI have a little sister and an older brother. My parents were both professional athletes, so I guess I was destined to be into sports. I grew up in a town called \"Polygon Springs\" maybe you've heard of it?\n-1",//36
					"A\n13\nI have two girlfriends, Bree--a socialite shopaholic, and Chloe an aspiring dancer and drama queen. There's just one catch. They're my good friends, until they try to date a guy that I'm into--then they become my arch-enemies. You haven't met them have you?... HAVE YOU!!!???\n-1",//37
					"A\n14\nI love my job as a personal trainer very much. I love my other job of entertaining you even more!\n-1",//38
					"A\n15\nLoverboy, the only \"job\" that you should be worried about is keeping me happy. Let other obligations fade away when you're with me!\n-1",//39
					"A\n16\nI dream of falling in love with the right guy someday. He'll have to be a guy who really knows how to make me happy. I wonder who he will be?\n-1",//40
					"A\n17\nHmmm, I suspect you're thinking some naughty thoughts...I'd rather not go there just now! Get your mind out of the gutter!\n-1",//41
					"A\n18\nAnd who better to travel it with than me!  I'm go wherever you want to go baby! \n-1",//42
					"A\n19\nSweetheart, don't be so negative. I'll be your dream girl. Your outlook doesn't have to be so empty--let dreams of me fill it up!\n-1",//43
					"A\n20\nOh Teddy Bear, you're so sweet to say that.  There's no room for nightmares if you have me in your life!  \n-1",//44
					"A\n21\nHmm, how many stars are in the sky?? No, just kidding! Not that many, really. And I've never fallen in love... yet...\n-1",//45
					"A\n22\nPumpkin, what do you mean, \"favorite boyfriend\"--you're my ONLY boyfriend!\n-1",//46
					"A\n23\nOh there's no such thing as a \"normal\" date with me.  Anything is possible. Hang with me baby and see for yourself!\n-1",//47
					"A\n24\nYou're barking up the wrong tree with that dude! I'm a one woman show, so don't get any brilliant ideas okay?\n-1",//48
					"A\n25\nWell, you'd better \"get it\" soon--I don't like to share my man with others. With me it's all or nothing hot shot!\n-1",//49
					"A\n26\nDude cheer up, you're totally bumming me out!\n-1",//50
					"A\n27\nMe too, and I like to make the most of every moment. I hope I spend those moments with you!\n-1",//51
					"A\n28\nI love therefore I am. But who do I love is the question?\n-1",//52
					"A\n29\nNo, when are you going to take me on a nice date and show me a good time, that's the question you should be focusing on!\n-1",//53
					"A\n30\n\"Seize the day\" huh? Bet you didn't think I'd know what that meant. I like that outlook too. How about seizing the day with me baby!\n-1",//54
			};
			int numMenus = 5;
			int numQuestions = 25;
			int numAnswers = 25;
			// 1 + 5 + 25 + 25 = 56 replies, so chatContents must hold exactly 55 strings for the
			// loop below to fill every slot.
			responses = new GameContext[1 + numMenus + numQuestions + numAnswers];
			responses[0] = new GameContext(1, "Phone Chat", new String("ChatRoom\n" + numMenus
					+ "\n" + numQuestions + "\n" + numAnswers + "\n").getBytes(), new String[]{ "Phone Chat" });
			for (int i = 1; i < responses.length; i++)
			{
				responses[i] = new GameContext(1, "Request Phone Chat Content", chatContents[i - 1]
						.getBytes(), new String[]{ "Phone Chat" });
			}
		}
		else if (request.getName().equals("Request Love Letter"))
		{
			// Entry 0 is the template with four "(Answer)" blanks; entries 1 to 20 are the
			// candidate words, five per blank.
			final String[] loveLetter = {
					"As I was (Answer) to work today, I saw a beautiful (Answer) and it reminded me of you. I can't wait until I see you again so that we can (Answer).## ##With all my (Answer),",
					"skipping", "break-dancing", "walking", "floating", "moon-walking", "firetruck", "blueberry-muffin",
					"marshmallow", "mud-puddle", "rose", "sneeze", "kiss", "squirt", "lick", "dance", "donuts",
					"fingers", "heart", "love-handles", "love" };
			// Parallel to loveLetter; within each group of five words, the values 1 to 5 each
			// appear exactly once.
			final int[] tags = {
					0,
					4,
					2,
					5,
					3,
					1,
					2,
					3,
					4,
					1,
					5,
					1,
					5,
					2,
					3,
					4,
					2,
					1,
					5,
					3,
					4
			};
			// Parallel to loveLetter; the template has -1, and each word has the index (0 to 3) of
			// the blank it can fill.
			final int[] answers = {
					-1,
					0,
					0,
					0,
					0,
					0,
					1,
					1,
					1,
					1,
					1,
					2,
					2,
					2,
					2,
					2,
					3,
					3,
					3,
					3,
					3
			};
			byte[][] parts = new byte[3][0];
			parts[0] = "Love Letter".getBytes();
			parts[1] = String.valueOf(loveLetter.length).getBytes();
			// 4 is the number of "(Answer)" blanks in the template.
			parts[2] = String.valueOf(4).getBytes();
			responses = new GameContext[1 + loveLetter.length];
			responses[0] = new GameContext(1, "Love Letter", GameContext.join(parts),
					new String[]{ "Love Letter" });
			for (int i = 1; i < responses.length; i++)
			{
				parts = new byte[3][0];
				// Each entry is packed as answer index, text, tag; for example, entry 1 becomes
				// -1, the template, and 0.
				parts[0] = String.valueOf(answers[i - 1]).getBytes();
				parts[1] = loveLetter[i - 1].getBytes();
				parts[2] = String.valueOf(tags[i - 1]).getBytes();
				responses[i] = new GameContext(1, "Lover Letter Content", GameContext
						.join(parts), new String[]{ "Love Letter" });
			}
		}
		else if (request.getName().equals("Request SMS Box Inbox"))
		{
			// Ten identical messages with ids 1 to 10; only the leading id differs.
			responses = new GameContext[10 + 1];
			responses[0] = new GameContext(1, "SMS Box Inbox", new String("Inbox\n10\n").getBytes(),
					null);
			responses[1] = new GameContext(1, "SMS Content", new String(
					"1\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[2] = new GameContext(1, "SMS Content", new String(
					"2\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[3] = new GameContext(1, "SMS Content", new String(
					"3\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[4] = new GameContext(1, "SMS Content", new String(
					"4\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[5] = new GameContext(1, "SMS Content", new String(
					"5\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[6] = new GameContext(1, "SMS Content", new String(
					"6\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[7] = new GameContext(1, "SMS Content", new String(
					"7\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[8] = new GameContext(1, "SMS Content", new String(
					"8\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[9] = new GameContext(1, "SMS Content", new String(
					"9\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
			responses[10] = new GameContext(1, "SMS Content", new String(
					"10\n0\nChloe\n0\n"
							+ "Hey Baby, meet me at Joe's Bar and Grill at 9. I'm feeling lonely, could you come "
							+ "and cheer me up? C U soon. Chloe\n").getBytes(), new String[]{ "SMS Box Inbox" });
		}
		else if (request.getName().equals("Request Good Minigame Result")
				|| request.getName().equals("Request Bad Minigame Result"))
		{
			// The payload starts with the minigame id; the request name alone decides good or bad.
			int minigameId = request.readInt();
			String videoUrl = null;
			String text = null;
			String[] images = new String[1];
			GameContext[] actions = new GameContext[1];
			// These two ids return the current total score immediately, without movie or scene
			// changes.
			if (minigameId == 29 || minigameId == 19)
			{
				responses = new GameContext[1];
				score = String.valueOf(MainCanvas.totalScore);
				responses[0] = new GameContext(1, "Score", score.getBytes(),
						new String[]{ "Score" });
				return responses;
			}
			else if (minigameId >= 1 && minigameId <= 15)
			{
				// The scene advances before it is used, so a result from scene 0 selects the text
				// for scene 1. The movie ids 1, 3 and 5 match the Request Movie branches that
				// start games 27, 22 and 28.
				sceneIndex++;
				if (request.getName().equals("Request Good Minigame Result"))
				{
					if (sceneIndex == 1)
					{
						images[0] = "/cmg3_ot.jpg";
						text = "Chloe: Hi Sweetie you're right on time!  I'm so happy to see your handsome face!";
						actions[0] = new GameContext(1, "Request Movie", "1".getBytes(), null);
					}
					else if (sceneIndex == 2)
					{
						images[0] = "/bmg2_ot.jpg";
						text = "Bree: Hi Sexy, Glad you made it--on time. You know how I hate to wait around.";
						actions[0] = new GameContext(1, "Request Movie", "3".getBytes(), null);
					}
					else if (sceneIndex == 3)
					{
						images[0] = "/cmg2_ot.jpg";
						text = "Chloe: Hi there handsome!  I'm almost ready, come on in while I finish up my bubble bath.";
						actions[0] = new GameContext(1, "Request Movie", "5".getBytes(), null);
					}
				}
				else
				{
					if (sceneIndex == 1)
					{
						images[0] = "/cmg3_l.jpg";
						text = "Chloe: You're late!  Did you drive here on a tricycle or something! You're lucky I didn't leave!";
						actions[0] = new GameContext(1, "Request Movie", "1".getBytes(), null);
					}
					else if (sceneIndex == 2)
					{
						images[0] = "/bmg2_l.jpg";
						text = "Bree: Hi, you're super late! Why is that? Are you seeing someone else?? Well, whatever...Let's chill...";
						actions[0] = new GameContext(1, "Request Movie", "3".getBytes(), null);
					}
					else if (sceneIndex == 3)
					{
						images[0] = "/cmg2_l.jpg";
						text = "Chloe: Hmm, what kept you? Don't you care that I'm here all alone worried about you?...Anyway, I'm almost ready...";
						actions[0] = new GameContext(1, "Request Movie", "5".getBytes(), null);
					}
				}
				// Wrap after the third scene, so the next cycle starts from scene 0 again, while
				// mapVisited keeps its flags.
				if (sceneIndex == 3)
				{
					sceneIndex = 0;
				}
			}
			else
			{
				// These ids are the games launched from Request Movie; each one sets its own slot
				// in minigameDone and sends the player back to the map.
				if (minigameId == 27)
				{
					if (request.getName().equals("Request Good Minigame Result"))
					{
						text = "Chloe: Ride'em cowboy! That was straight out of the wild west! I'd ride off into the sunset with you anytime! Let's gitty-up to the bar and have a drink--though I'm a bit saddle sore. Ouch!";
						images[0] = "/cmg3_g_l.jpg";
						actions[0] = GameContext.forName("Request Map");
					}
					else
					{
						text = "Chloe: Oh, ugh, I think I broke some bones. That was horrible. Let's go out some other time, all I feel like doing now is resting my aching bones! Ouch! Bye.";
						images[0] = "/cmg3_b.jpg";
						actions[0] = GameContext.forName("Request Map");
					}
					minigameDone[0] = 1;
				}
				else if (minigameId == 22)
				{
					if (request.getName().equals("Request Good Minigame Result"))
					{
						text = "Bree: You're a fantastic player! You're such a \"hot\" hot shot! That was fun I'm all fired up now. Let's get this party started!";
						images[0] = "/bmg2_g_l.jpg";
						actions[0] = GameContext.forName("Request Map");
					}
					else
					{
						text = "Bree: Ouch! You're supposed to hit the board--not me! You could have put my eye out! Next time I play darts with you I'll wear full body armour!";
						images[0] = "/bmg2_b.jpg";
						actions[0] = GameContext.forName("Request Map");
					}
					minigameDone[1] = 1;
				}
				else if (minigameId == 28)
				{
					if (request.getName().equals("Request Good Minigame Result"))
					{
						text = "Chloe: Wow, you really know how to screw! I'm going to call you every time I need my pipes fixed. So, where did I leave off? Oh yes, I was about to shave my legs.  I'll finish in a minute, then we can go out. Just one moment.";
						images[0] = "/cmg2_g_l.jpg";
						actions[0] = GameContext.forName("Request Map");
					}
					else
					{
						text = "Chloe: I need boat to get around the apartment now! A real plumber will cost a fortune. This is awful! Glub-glub-glub!";
						images[0] = "/cmg2_b.jpg";
						actions[0] = GameContext.forName("Request Map");
					}
					minigameDone[2] = 1;
				}
				else
				{
					// Any other id, such as 16 to 18 or 23 to 26, skips the movie and goes
					// straight to Map.
					responses = new GameContext[1];
					responses[0] = GameContext.forName("Map");
					return responses;
				}
			}
			// Reached only by the scene branch and the 27/22/28 branch, since every other path has
			// already returned.
			responses = new GameContext[1];
			responses[0] = buildMovie("", videoUrl, text, images, actions, new String[]{ "Movie" });
		}
		else if (request.getName().equals("Request Movie"))
		{
			int movieId = 0;
			try
			{
				// A payload without an int leaves movieId at 0, which selects the "hello" movie
				// below.
				movieId = request.readInt();
			}
			catch (Exception e)
			{
			}
			String videoUrl = null;
			String text = null;
			String[] images = new String[1];
			GameContext[] actions = new GameContext[1];
			if (movieId == 0)
			{
				text = "hello";
				images[0] = "/cmg2_ot.jpg";
				actions[0] = GameContext.forName("Map");
			}
			else if (movieId == 1)
			{ // Chloe Ride Bull
				text = "Chloe: Isn't this place great!? Look, they have an electric bull. By riding it, I think I'll improve my balance and be a better dancer. Wish me luck! Yeehaw!";
				images[0] = "/cmg3_i.jpg";
				// Movies 1, 3 and 5 each hand off to a type 2 Request Minigame carrying the id of
				// the game to start.
				actions[0] = new GameContext(2, "Request Minigame", "27".getBytes(), null);
			}
			else if (movieId == 3)
			{ //Bree Dart
				text = "Bree: I've been kind of bummed all day, but now that you're here, I feel better already! I've got an idea, let's play darts, loser pays the tab!";
				images[0] = "/bmg2_i.jpg";
				actions[0] = new GameContext(2, "Request Minigame", "22".getBytes(), null);
			}
			else if (movieId == 5)
			{ //Chloe Apartment
				text = "Chloe: Aaahhhh come in come in! I was about to get in the shower and then Boom! Something exploded! Help me please! The place is flooding fast!";
				images[0] = "/cmg2_i.jpg";
				actions[0] = new GameContext(2, "Request Minigame", "28".getBytes(), null);
			}
			responses = new GameContext[1];
			responses[0] = buildMovie("", videoUrl, text, images, actions, new String[]{ "Movie" });
		}
		else if (request.getName().equals("Request Email Box"))
		{
			// The header reports emailCount, and one entry follows for each stored email.
			responses = new GameContext[emailCount + 1];
			responses[0] = new GameContext(1, "Email Box", new String("Inbox\n" + emailCount + "\n")
					.getBytes(), null);
			for (int i = 0; i < emailCount; i++)
			{
				// Emails are listed newest first; with three emails, i = 0, 1, 2 gives slots 2, 1,
				// 0.
				int slot = emailCount - i - 1;
				// Fields are slot number, read flag (1 or 0), sender name, emailDate, body and
				// tag; the slot number is the index that Email Status Update sends back.
				responses[i + 1] = new GameContext(1, "Email Content", new String(slot + "\n" + (emailRead[slot] ? 1 : 0) + "\n"
						+ girlNames[emailSlots[slot]] + "\n" + emailDate + "\n"
						+ emailBodies[emailSlots[slot]] + "\n" + emailTags[emailSlots[slot]] + "\n").getBytes(),
						new String[]{ "Email Box" });
			}
		}
		else if (request.getName().equals("Request Generate Email"))
		{
			// the date she invites to: two hours for the drive, one more to the date
			request.readString();
			request.readString();
			byte[][] parts = new byte[2][];
			// The two strings before this int are read and dropped; the int is echoed back as the
			// first field.
			parts[0] = String.valueOf(request.readInt()).getBytes();
			// Example: a virtual time of 600 sends "780".
			parts[1] = String.valueOf(((MainCanvas) VGirl3MIDlet.getInstance().getGameScreen()).getVirtualTime() + 180).getBytes();
			responses = new GameContext[2];
			responses[0] = new GameContext(1, "Next Minigame Details", GameContext.join(parts), null);
			responses[1] = GameContext.forName("Computer Email");
		}
		else if (request.getName().equals("Request Email Status Update"))
		{
			// The payload is a count followed by that many slot numbers, and each of those slots
			// is marked read.
			int count = request.readInt();
			for (int i = 0; i < count; i++)
			{
				emailRead[request.readInt()] = true;
			}
			responses = new GameContext[1];
			responses[0] = GameContext.forName("Computer Email");
		}
		else if (request.getName().equals("Request SMS Status Update"))
		{
			responses = new GameContext[1];
			responses[0] = GameContext.forName("Phone SMS");
		}
		else if (request.getName().equals("Request Date Miss"))
		{
			responses = new GameContext[1];
			responses[0] = GameContext.forName("Map");
		}
		return responses;
	}
	
	// Packs the loaded images, the texts and the first follow-up action into one "Movie" message
	private static GameContext buildMovie(String speakerName, String videoUrl, String text, String[] images,
			GameContext[] actions, String[] tag)
	{
		// Starts empty so that a null images array adds no image entries.
		byte[][] data = new byte[0][];
		if (images != null)
		{
			data = new byte[images.length][];
			try
			{
				for (int i = 0; i < images.length; i++)
				{
					// The image paths are absolute, such as "/logo.jpg", so the class used for the
					// lookup does not change where they resolve.
					InputStream in = images.getClass().getResourceAsStream(images[i]);
					byte[] buffer = new byte[1024];
					byte[] entry = new byte[0];
					int bufferSize = 0;
					// Grows the result by copying after each read of up to 1024 bytes, until read
					// returns -1.
					while (bufferSize != -1)
					{
						bufferSize = in.read(buffer);
						if (bufferSize == -1)
							break;
						byte[] newEntry = new byte[entry.length + bufferSize];
						System.arraycopy(entry, 0, newEntry, 0, entry.length);
						System.arraycopy(buffer, 0, newEntry, entry.length, bufferSize);
						entry = newEntry;
					}
					in.close();
					// Each image is wrapped as an "Image" message and stored as its raw bytes.
					data[i] = new GameContext(1, "Image", entry, null).getRawData();
				}
			}
			catch (IOException e)
			{
				// An IOException stops the loop, and the entries for any images not yet read stay
				// null.
				e.printStackTrace();
			}
		}
		// Seven fixed fields plus one per image: speaker, video, image count, the images, text,
		// "1", "bName" and the action. With one image this gives 8 fields, with the text at index
		// 4.
		byte[][] preGameData = new byte[7 + data.length][];
		preGameData[0] = speakerName.getBytes();
		if (videoUrl != null)
			preGameData[1] = videoUrl.getBytes();
		else
			preGameData[1] = "null".getBytes();
		preGameData[2] = Integer.toString(data.length).getBytes();
		for (int i = 0; i < data.length; i++)
		{
			preGameData[i + 3] = data[i];
		}
		// The text sits right after the last image, at length - 4; a missing text is sent as the
		// string "null", like a missing video.
		if (text != null)
			preGameData[preGameData.length - 4] = text.getBytes();
		else
			preGameData[preGameData.length - 4] = "null".getBytes();
		preGameData[preGameData.length - 3] = Integer.toString(1).getBytes();
		preGameData[preGameData.length - 2] = "bName".getBytes();
		// Only the first action is packed; any later elements of actions are ignored.
		preGameData[preGameData.length - 1] = actions[0].getRawData();
		
		// All fields are joined into one payload and sent as a type 2 "Movie" message with the
		// given tag.
		data = new byte[][] { GameContext.join(preGameData) };
		return new GameContext(2, "Movie", data[0], tag);
	}
	
	/**
	 * Reads the image named imageName from the root of the resources, with "/" added in front, and
	 * wraps it as an "Image" message.
	 */
	private static GameContext loadImage(String imageName)
	{
		try
		{
			InputStream in = imageName.getClass().getResourceAsStream("/" + imageName);
			byte[] buffer = new byte[1024];
			byte[] entry = new byte[0];
			int bufferSize = 0;
			while (bufferSize != -1)
			{
				bufferSize = in.read(buffer);
				if (bufferSize == -1)
					break;
				byte[] newEntry = new byte[entry.length + bufferSize];
				System.arraycopy(entry, 0, newEntry, 0, entry.length);
				System.arraycopy(buffer, 0, newEntry, entry.length, bufferSize);
				entry = newEntry;
			}
			in.close();
			return new GameContext(1, "Image", entry, null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Returns null instead of a partial image when reading fails.
			return null;
		}
	}
}
