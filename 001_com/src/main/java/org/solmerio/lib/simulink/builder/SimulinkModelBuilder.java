package org.solmerio.lib.simulink.builder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/**
 * Builds a {@link SimulinkModel} from a model file, either in the text format (.mdl) or in the zipped XML
 * format (.slx); the format is recognized from the content.
 */
public class SimulinkModelBuilder implements Closeable {

	/** Matches port numbers in the "Ports" parameter, e.g. "[2, 1]". */
	private static final Pattern PORTS_PATTERN = Pattern.compile("\\[\\s*(\\d+)?\\s*(?:,\\s*(\\d+))?");

	/** Matches line ends given by SID, e.g. "12#out:1". */
	private static final Pattern SID_END_PATTERN = Pattern.compile("(.+)#(in|out|\\w+):(\\w+)");

	/** The stream of the model file. */
	private final InputStream stream;

	/** The logger for problems that do not prevent building the model. */
	private final ILogger logger;

	/** The name of the model file, used to name models that do not name themselves. */
	private final String fileName;

	/** The id of the origin of the model (e.g. its path). */
	private final String originId;

	/** The blocks of the model by SID. */
	private final Map<String, SimulinkBlock> blocksBySid = new HashMap<>();

	/** Constructor. */
	public SimulinkModelBuilder(InputStream stream, ILogger logger, String fileName, String originId) {
		this.stream = stream;
		this.logger = logger;
		this.fileName = fileName;
		this.originId = originId;
	}

	/** Reads the model file and builds the model; a failure to read the file is an {@link IOException}. */
	public SimulinkModel buildModel() throws SimulinkModelBuildingException, IOException {
		ModelSection root;
		// Two bytes of pushback let the magic bytes be returned, so either parser reads from the
		// very start.
		PushbackInputStream input = new PushbackInputStream(stream, 2);
		byte[] magic = new byte[2];
		// A short or empty file reads fewer than two bytes, and only those are pushed back. An
		// empty file goes to the MDL parser.
		int read = input.readNBytes(magic, 0, 2);
		input.unread(magic, 0, read);
		// "PK" starts a zip archive, which is the SLX form. Anything else is read as MDL text in
		// UTF-8.
		if (read == 2 && magic[0] == 'P' && magic[1] == 'K') {
			root = new SlxParser(input).parse();
		} else {
			root = MdlParser.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
		}

		// A Model section takes precedence. A Library section is used only when there is no model.
		ModelSection modelSection = root.getFirstChild("Model");
		boolean library = false;
		if (modelSection == null) {
			modelSection = root.getFirstChild("Library");
			library = true;
		}
		if (modelSection == null) {
			throw new SimulinkModelBuildingException("No model or library found in " + fileName);
		}

		SimulinkModel model = new SimulinkModel(library, originId);
		modelSection.getParameters().forEach(model::setParameter);
		// The name falls back to the file name without its extension. String.valueOf turns a null
		// file name into "null".
		if (model.getName() == null) {
			model.setParameter(SimulinkBlock.NAME_PARAMETER,
					FileSystemUtils.getFilenameWithoutExtension(String.valueOf(fileName)));
		}
		ModelSection system = modelSection.getFirstChild("System");
		if (system != null) {
			buildSystem(system, model);
		}
		// Stateflow is a top-level section next to Model, not part of it.
		ModelSection stateflow = root.getFirstChild("Stateflow");
		if (stateflow != null) {
			buildStateflow(stateflow, model);
		}
		return model;
	}

	/** Adds the blocks and lines of the system section to the block. */
	private void buildSystem(ModelSection system, SimulinkBlock parent) throws SimulinkModelBuildingException {
		// All blocks of a system, including nested systems built recursively, are registered
		// before its lines. This is because lines find their ends by block name or SID.
		for (ModelSection blockSection : system.getChildren("Block")) {
			SimulinkBlock block = createBlock(blockSection);
			// Parameters are copied first because the name check and createPorts both read them.
			blockSection.getParameters().forEach(block::setParameter);
			if (block.getName() == null) {
				throw new SimulinkModelBuildingException("Block without name in " + parent.getId());
			}
			parent.addSubBlock(block);
			String sid = blockSection.getParameter("SID");
			if (sid != null) {
				// The SID map spans the whole model. With a duplicate SID, the block registered
				// last wins.
				blocksBySid.put(sid, block);
			}
			createPorts(block);
			ModelSection subSystem = blockSection.getFirstChild("System");
			if (subSystem != null) {
				buildSystem(subSystem, block);
			}
		}
		for (ModelSection lineSection : system.getChildren("Line")) {
			buildLine(lineSection, null, parent);
		}
	}

	/** Creates the block object for the section: Stateflow chart blocks get a {@link StateflowBlock}. */
	private static SimulinkBlock createBlock(ModelSection blockSection) {
		String sfBlockType = blockSection.getParameter("SFBlockType");
		// A block is a chart if its SFBlockType is present and not "NONE", or if its MaskType is
		// "Stateflow".
		boolean isChart = (sfBlockType != null && !"NONE".equals(sfBlockType))
				|| "Stateflow".equals(blockSection.getParameter("MaskType"));
		if (isChart) {
			return new StateflowBlock();
		}
		return new SimulinkBlock();
	}

	/** Creates the ports given by the block's "Ports" parameter (numbers of in and out ports). */
	private static void createPorts(SimulinkBlock block) {
		String ports = block.getParameter("Ports");
		if (ports == null) {
			return;
		}
		// find reads only a leading "[in, out]". "[2, 1]" gives 2 in and 1 out, "[]" gives none,
		// and further numbers are ignored.
		Matcher matcher = PORTS_PATTERN.matcher(ports);
		if (!matcher.find()) {
			return;
		}
		int inPorts = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
		int outPorts = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
		for (int i = 1; i <= inPorts; i++) {
			// Ports are named "1" to "n", the same names that line ends use.
			block.getOrCreateInPort(String.valueOf(i));
		}
		for (int i = 1; i <= outPorts; i++) {
			block.getOrCreateOutPort(String.valueOf(i));
		}
	}

	/**
	 * Builds the lines of the line (or branch) section: one line per destination, starting at the given
	 * source port (or the section's own source).
	 */
	private void buildLine(ModelSection section, SimulinkOutPort inheritedSource, SimulinkBlock container) {
		SimulinkOutPort source = inheritedSource;
		if (source == null) {
			source = resolveOutPort(section, container);
		}
		SimulinkInPort destination = resolveInPort(section, container);
		List<ModelSection> branches = section.getChildren("Branch");
		// A trunk that only splits into branches gets no line of its own. A line with neither
		// destination nor branches is still kept, with a null destination.
		if (destination != null || branches.isEmpty()) {
			SimulinkLine line = new SimulinkLine(source, destination, container);
			// Each line, branch lines included, gets only the parameters of its own section.
			for (Map.Entry<String, String> parameter : section.getParameters().entrySet()) {
				line.setParameter(parameter.getKey(), parameter.getValue());
			}
		}
		for (ModelSection branch : branches) {
			// Branches share the trunk's resolved source and may nest further.
			buildLine(branch, source, container);
		}
	}

	/** Returns the source port of the line section, or null if it has none or it cannot be found. */
	private SimulinkOutPort resolveOutPort(ModelSection section, SimulinkBlock container) {
		String[] blockAndPort = resolveEnd(section, "Src", container);
		if (blockAndPort == null) {
			return null;
		}
		SimulinkBlock block = findBlock(blockAndPort[0], container);
		if (block == null) {
			return null;
		}
		// A port that a line refers to but "Ports" did not declare is created here.
		return block.getOrCreateOutPort(blockAndPort[1]);
	}

	/** Returns the destination port of the line section, or null if it has none or it cannot be found. */
	private SimulinkInPort resolveInPort(ModelSection section, SimulinkBlock container) {
		String[] blockAndPort = resolveEnd(section, "Dst", container);
		if (blockAndPort == null) {
			return null;
		}
		SimulinkBlock block = findBlock(blockAndPort[0], container);
		if (block == null) {
			return null;
		}
		return block.getOrCreateInPort(blockAndPort[1]);
	}

	/**
	 * Returns the block reference ("sid:" followed by the SID, or the block name) and port of the line end
	 * with the given prefix ("Src" or "Dst"), or null if the end is not given.
	 */
	private String[] resolveEnd(ModelSection section, String prefix, SimulinkBlock container) {
		String sidEnd = section.getParameter(prefix);
		if (sidEnd != null) {
			// For example, "12#out:1" gives {"sid:12", "1"}. The port kind in the middle is not
			// kept.
			Matcher matcher = SID_END_PATTERN.matcher(sidEnd.trim());
			if (matcher.matches()) {
				return new String[] { "sid:" + matcher.group(1), matcher.group(3) };
			}
			// A Src/Dst value that does not match is logged and treated as absent.
			// SrcBlock/SrcPort are then not consulted.
			logger.warn("Unknown line end '" + sidEnd + "' in " + container.getId());
			return null;
		}
		// The named form reads SrcBlock/SrcPort or DstBlock/DstPort. Both must be present.
		String blockName = section.getParameter(prefix + "Block");
		String port = section.getParameter(prefix + "Port");
		if (blockName == null || port == null) {
			return null;
		}
		return new String[] { blockName, port };
	}

	/** Returns the block given by SID ("sid:..." ) or by its name within the container, or null. */
	private SimulinkBlock findBlock(String reference, SimulinkBlock container) {
		SimulinkBlock block;
		// SIDs are looked up across the whole model, while names are looked up only in the
		// container.
		if (reference.startsWith("sid:")) {
			block = blocksBySid.get(reference.substring(4));
		} else {
			block = container.getSubBlock(reference);
		}
		if (block == null) {
			logger.warn("Line end " + reference + " not found in " + container.getId());
		}
		return block;
	}

	/** Builds the Stateflow machine from the Stateflow section. */
	private void buildStateflow(ModelSection stateflow, SimulinkModel model) {
		StateflowMachine machine = new StateflowMachine();
		// Charts may sit directly under Stateflow or inside machine sections, and both are
		// collected.
		List<ModelSection> chartSections = new ArrayList<>(stateflow.getChildren("chart"));
		for (ModelSection machineSection : stateflow.getChildren("machine")) {
			chartSections.addAll(machineSection.getChildren("chart"));
		}
		Map<String, StateflowChart> chartsById = new HashMap<>();
		for (ModelSection chartSection : chartSections) {
			String chartId = getNodeId(chartSection);
			String name = chartSection.getParameter(StateflowChart.NAME_PARAMETER);
			// In model "m", "ctrl" gives "m/ctrl", "m/ctrl" stays as it is, and a missing name
			// gives "m".
			String resolvedId = resolveChartPath(name, model);
			StateflowChart chart = new StateflowChart(chartId, resolvedId);
			for (ModelSection stateSection : chartSection.getChildren("state")) {
				// Only states nested inside the chart section are handled here. Flat states are
				// assigned later by buildFlatStates.
				chart.addNode(buildNestedState(stateSection));
			}
			chartsById.put(chartId, chart);
			machine.addChart(chart);
		}
		// Runs after every chart is in the map, because flat states are assigned to charts by id.
		buildFlatStates(stateflow, chartsById);
		model.setStateflowMachine(machine);
	}

	/** Returns the chart's block path: the chart name, prefixed by the model name unless it already is. */
	private static String resolveChartPath(String name, SimulinkModel model) {
		if (name == null) {
			return model.getId();
		}
		if (name.startsWith(model.getId() + "/")) {
			return name;
		}
		return model.getId() + "/" + name;
	}


	/** Builds a state with its nested states from XML-style nesting (SLX). */
	private static StateflowState buildNestedState(ModelSection stateSection) {
		StateflowState state = new StateflowState(getNodeId(stateSection));
		stateSection.getParameters().forEach(state::setParameter);
		for (ModelSection child : stateSection.getChildren("state")) {
			state.addNode(buildNestedState(child));
		}
		return state;
	}

	/**
	 * Builds the states given as flat list (MDL), where each state names its chart and its parent in the
	 * "treeNode" parameter ("[parent firstChild previous next]").
	 */
	private void buildFlatStates(ModelSection stateflow, Map<String, StateflowChart> chartsById) {
		List<ModelSection> stateSections = stateflow.getChildren("state");
		Map<String, StateflowState> statesById = new HashMap<>();
		// All states are created first so that parents can be found regardless of file order.
		for (ModelSection stateSection : stateSections) {
			StateflowState state = new StateflowState(getNodeId(stateSection));
			stateSection.getParameters().forEach(state::setParameter);
			statesById.put(state.getId(), state);
		}
		for (ModelSection stateSection : stateSections) {
			StateflowState state = statesById.get(getNodeId(stateSection));
			String parentId = getTreeParent(stateSection);
			StateflowState parentState = statesById.get(parentId);
			// A state whose parent is a known state is nested there. All other states are assigned
			// to a chart in the next pass.
			if (parentState != null) {
				parentState.addNode(state);
			}
		}
		for (ModelSection stateSection : stateSections) {
			StateflowState state = statesById.get(getNodeId(stateSection));
			String parentId = getTreeParent(stateSection);
			if (statesById.containsKey(parentId)) {
				continue;
			}
			// The "chart" parameter comes first. Failing that, the treeNode parent may itself be a
			// chart id.
			StateflowChart chart = chartsById.get(stateSection.getParameter("chart"));
			if (chart == null) {
				chart = chartsById.get(parentId);
			}
			if (chart == null) {
				// Such a state is logged and left out of the machine.
				logger.warn("Stateflow state " + state.getId() + " belongs to no known chart.");
				continue;
			}
			chart.addNode(state);
		}
	}

	/** Returns the id of the parent in the "treeNode" parameter, or null. */
	private static String getTreeParent(ModelSection section) {
		String treeNode = section.getParameter("treeNode");
		if (treeNode == null) {
			return null;
		}
		// Brackets are stripped and the first token is taken, e.g. "[5 8 3 9]" gives "5". "[]"
		// gives null.
		String[] parts = treeNode.replace("[", "").replace("]", "").trim().split("\\s+");
		if (parts.length == 0 || parts[0].isEmpty()) {
			return null;
		}
		return parts[0];
	}

	/** Returns the id of a Stateflow section ("id" or "SSID"). */
	private static String getNodeId(ModelSection section) {
		// "id" takes precedence over "SSID". The result is null if neither is present.
		String id = section.getParameter("id");
		if (id == null) {
			id = section.getParameter("SSID");
		}
		return id;
	}

	/** Closes the stream of the model file. */
	@Override
	public void close() {
		FileSystemUtils.close(stream);
	}
}
