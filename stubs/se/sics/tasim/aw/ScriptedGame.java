// Stand-in for the game server and the agent framework: it creates the agent, replays a game file
// to it one message a line in place of the server, and prints each message the agent sends.
package se.sics.tasim.aw;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import edu.umich.eecs.tac.props.BankStatus;
import se.sics.isl.transport.Transportable;
import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;
import tau.tac.adx.demand.CampaignStats;
import tau.tac.adx.props.PublisherCatalog;
import tau.tac.adx.props.PublisherCatalogEntry;
import tau.tac.adx.report.adn.AdNetworkReport;
import tau.tac.adx.report.adn.MarketSegment;
import tau.tac.adx.report.demand.AdNetworkDailyNotification;
import tau.tac.adx.report.demand.CampaignOpportunityMessage;
import tau.tac.adx.report.demand.CampaignReport;
import tau.tac.adx.report.demand.InitialCampaignMessage;
import tau.tac.adx.report.demand.campaign.auction.CampaignAuctionReport;
import tau.tac.adx.report.publisher.AdxPublisherReport;
import tau.tac.adx.report.publisher.AdxPublisherReportEntry;

public class ScriptedGame {

	private final Agent agent;
	private final List<Message> sent = new ArrayList<Message>();

	/**
	 * Creates the agent class of that name through its no-argument constructor; the agent is named
	 * after its class.
	 */
	public ScriptedGame(String agentClassName) throws ReflectiveOperationException {
		// The agent is built by reflection and wired straight to this object, while in the game
		// framework an agent runs apart from the game server and reaches it only over the network.
		agent = (Agent) Class.forName(agentClassName).getDeclaredConstructor().newInstance();
		agent.name = agentClassName;
		agent.game = this;
	}

	/**
	 * Runs the agent's setup, delivers the game file's messages in order and finishes the game.
	 *
	 * @return every message the agent sent, with its receiver, in order
	 * @throws IOException for a line that cannot be read, naming its number
	 */
	public List<Message> play(BufferedReader gameFile) throws IOException {
		agent.simulationSetup();
		int number = 0;
		for (String line = gameFile.readLine(); line != null; line = gameFile.readLine()) {
			number++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			Transportable content;
			try {
				content = parse(line.split("\\s+"));
			} catch (RuntimeException e) {
				throw new IOException("game file line " + number + ": cannot read \"" + line + "\": " + e.getMessage());
			}
			// Each line is delivered at once on the calling thread, in file order, with no clock
			// between lines, unlike the game server, which paces its messages by simulated days.
			agent.messageReceived(new Message(agent.getName(), content));
		}
		agent.simulationFinished();
		return sent;
	}

	void send(String receiver, Transportable content) {
		// Nothing is transmitted: the content is printed and kept for play to return, where the
		// framework's sendMessage hands the message to the server.
		System.out.println(receiver + " <- " + content);
		sent.add(new Message(receiver, content));
	}

	private static Transportable parse(String[] fields) {
		switch (fields[0]) {
		case "start":
			expectFields(fields, 1);
			return new StartInfo();
		case "catalog":
			expectGroups(fields, 1);
			List<PublisherCatalogEntry> publishers = new ArrayList<PublisherCatalogEntry>();
			for (int i = 1; i < fields.length; i++) {
				publishers.add(new PublisherCatalogEntry(fields[i]));
			}
			return new PublisherCatalog(publishers);
		case "initial":
			expectFields(fields, 11);
			return new InitialCampaignMessage(Integer.parseInt(fields[1]), Long.parseLong(fields[2]),
				Long.parseLong(fields[3]), segments(fields[4]), Long.parseLong(fields[5]), Double.parseDouble(fields[6]),
				Double.parseDouble(fields[7]), Long.parseLong(fields[8]), fields[9], fields[10]);
		case "opportunity":
			expectFields(fields, 9);
			return new CampaignOpportunityMessage(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
				Long.parseLong(fields[3]), Long.parseLong(fields[4]), segments(fields[5]), Long.parseLong(fields[6]),
				Double.parseDouble(fields[7]), Double.parseDouble(fields[8]));
		case "notification":
			expectFields(fields, 7);
			return new AdNetworkDailyNotification(Integer.parseInt(fields[1]), fields[2], Long.parseLong(fields[3]),
				Double.parseDouble(fields[4]), Double.parseDouble(fields[5]), Double.parseDouble(fields[6]));
		case "campaignreport":
			expectGroups(fields, 4);
			CampaignReport campaignReport = new CampaignReport();
			for (int i = 1; i < fields.length; i += 4) {
				campaignReport.addEntry(Integer.parseInt(fields[i]), new CampaignStats(Double.parseDouble(fields[i + 1]),
					Double.parseDouble(fields[i + 2]), Double.parseDouble(fields[i + 3])));
			}
			return campaignReport;
		case "publisherreport":
			expectGroups(fields, 3);
			AdxPublisherReport publisherReport = new AdxPublisherReport();
			for (int i = 1; i < fields.length; i += 3) {
				publisherReport.addEntry(new AdxPublisherReportEntry(fields[i], Integer.parseInt(fields[i + 1]),
					Integer.parseInt(fields[i + 2])));
			}
			return publisherReport;
		case "bank":
			expectFields(fields, 2);
			return new BankStatus(Double.parseDouble(fields[1]));
		case "adnetworkreport":
			expectFields(fields, 1);
			return new AdNetworkReport();
		case "auctionreport":
			expectFields(fields, 1);
			return new CampaignAuctionReport();
		case "status":
			expectFields(fields, 1);
			return new SimulationStatus();
		default:
			throw new IllegalArgumentException("unknown message " + fields[0]);
		}
	}

	private static void expectFields(String[] fields, int count) {
		if (fields.length != count) {
			throw new IllegalArgumentException((count - 1) + " values expected, " + (fields.length - 1) + " found");
		}
	}

	private static void expectGroups(String[] fields, int groupSize) {
		if (fields.length == 1 || (fields.length - 1) % groupSize != 0) {
			throw new IllegalArgumentException("groups of " + groupSize + " values expected, " + (fields.length - 1) + " found");
		}
	}

	private static Set<MarketSegment> segments(String field) {
		Set<MarketSegment> segments = new HashSet<MarketSegment>();
		for (String name : field.split(",")) {
			segments.add(MarketSegment.valueOf(name));
		}
		return segments;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java se.sics.tasim.aw.ScriptedGame <agent class> <game file>");
			System.exit(2);
		}
		try (BufferedReader gameFile = Files.newBufferedReader(Paths.get(args[1]))) {
			new ScriptedGame(args[0]).play(gameFile);
		} catch (IOException e) {
			System.err.println("error: " + e.getMessage());
			System.exit(1);
		}
	}
}
