/*
 * Checks the ALU, control decoder and encoder components from the built JAR by simulating circuits
 * in a saved Logisim file and comparing pin values. The file is loaded once before any test, and
 * each check goes through run, which builds a fresh circuit state, drives input pins by label,
 * propagates and reads back every pin. assertAlu, assertControl and encode wrap run for the alu,
 * control and encoder circuits. printed captures standard output so the classes' main methods can
 * be checked as text. One test loads the JAR directly through its manifest to check the library's
 * name and tool order.
 */
package edu.cyroza.cs.alu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cburch.logisim.circuit.CircuitState;
import com.cburch.logisim.comp.Component;
import com.cburch.logisim.data.BitWidth;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.file.Loader;
import com.cburch.logisim.file.LogisimFile;
import com.cburch.logisim.instance.Instance;
import com.cburch.logisim.instance.StdAttr;
import com.cburch.logisim.proj.Project;
import com.cburch.logisim.std.wiring.Pin;
import com.cburch.logisim.tools.Library;
import com.cburch.logisim.tools.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the components of the packaged JAR in Logisim's own simulator, through the circuits of
 * src/test/circuits/components.circ, which names the JAR as a JAR library.
 */
public class ComponentsIT {
    /**
     * Path of the built JAR, relative to the working directory; the manifest test opens it, so it
     * must exist before these tests run.
     */
    private static final File JAR = new File("target/alu-components.jar");
    /**
     * Output lines of the control circuit and input lines of the encoder, also used as their pin
     * labels; encode drives them in this order, and aluEncoderGivesEachLinesCode pairs its codes
     * array with these positions.
     */
    private static final String[] LINES = {"add", "sub", "and", "or", "sll", "srl", "sra", "xor", "not"};
    /**
     * Set once by open and shared by every test; each run wraps it in a new Project and
     * CircuitState, so no pin values carry from one call to the next.
     */
    private static LogisimFile file;

    @BeforeClass
    public static void open() throws Exception {
        file = new Loader(null).openLogisimFile(new File("src/test/circuits/components.circ"));
    }

    /** Sets the input pins named by label to the values that follow them, propagates and returns every pin's value. */
    private static Map<String, Value> run(String circuit, Object... labelsAndValues) {
        CircuitState state = new CircuitState(new Project(file), file.getCircuit(circuit));
        Map<String, Component> pins = new HashMap<>();
        for (Component comp : state.getCircuit().getNonWires()) {
            if (comp.getFactory() == Pin.FACTORY) {
                // Pins are keyed by label, so if two pins share a label only the one found later
                // is kept.
                pins.put(Instance.getInstanceFor(comp).getAttributeValue(StdAttr.LABEL), comp);
            }
        }
        // Arguments alternate label then value: an Integer becomes a known value of the pin's own
        // width, while a Value such as an unknown one is set unchanged. A label with no pin gives
        // null and the width lookup throws, and an odd argument count runs past the array.
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            Component pin = pins.get(labelsAndValues[i]);
            Object v = labelsAndValues[i + 1];
            BitWidth width = pin.getAttributeSet().getValue(StdAttr.WIDTH);
            Pin.FACTORY.setValue(state.getInstanceState(pin), v instanceof Value ? (Value) v : Value.createKnown(width, (Integer) v));
        }
        // Values are read only after propagate, so the outputs reflect the inputs just set.
        state.getPropagator().propagate();
        Map<String, Value> values = new HashMap<>();
        // Every pin, input or output, is read back, so callers look up outputs such as Result by
        // label.
        pins.forEach((label, pin) -> values.put(label, Pin.FACTORY.getValue(state.getInstanceState(pin))));
        return values;
    }

    private static void assertAlu(int control, int a, int b, int result, int flags) {
        Map<String, Value> out = run("alu", "ALUControl", control, "A", a, "B", b);
        // Message naming the inputs, so a failed assertion shows which case broke.
        String at = "control " + control + ", A " + a + ", B " + b;
        assertEquals(at, result, out.get("Result").toIntValue());
        assertEquals(at, flags, out.get("ALUFlags").toIntValue());
    }

    /** Asserts that only the line named high, or none when it is null, is 1. */
    private static void assertControl(int op, int funct, int sh, String high) {
        Map<String, Value> out = run("control", "Op", op, "Funct", funct, "sh", sh);
        for (String line : LINES) {
            assertEquals("op " + op + ", funct " + funct + ", sh " + sh + ": " + line,
                line.equals(high) ? 1 : 0, out.get(line).toIntValue());
        }
    }

    private static int encode(String... high) {
        List<Object> inputs = new ArrayList<>();
        for (String line : LINES) {
            inputs.add(line);
            // Each line is driven 1 if named and 0 otherwise, so encode() with no names drives all
            // lines low.
            inputs.add(Arrays.asList(high).contains(line) ? 1 : 0);
        }
        return run("encoder", inputs.toArray()).get("ALUControl").toIntValue();
    }

    private static String printed(Runnable main) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush sends each println to the buffer at once; the finally restores the real stream
        // even when main throws, so later tests still print normally.
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        // Line separators become \n so the expected strings hold on any platform.
        return bytes.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void libraryLoadsFromTheJarManifest() throws Exception {
        String className;
        try (JarFile jar = new JarFile(JAR)) {
            // The manifest's Library-Class attribute names the class that Loader loads as the
            // library.
            className = jar.getManifest().getMainAttributes().getValue("Library-Class");
        }
        Library library = new Loader(null).loadJarLibrary(JAR, className);
        assertEquals("CS2630 ALU Components", library.getDisplayName());
        List<String> tools = new ArrayList<>();
        for (Tool tool : library.getTools()) {
            tools.add(tool.getName());
        }
        assertEquals(Arrays.asList("ALU", "ALUEncoder", "ALUControl"), tools);
    }

    @Test
    public void aluComputesEachCode() {
        int a = 3;
        int b = 0x80000012;
        // Codes follow the encoder table: 0 and, 1 or, 2 xor, 3 not of A, 4 sll, 5 srl, 6 sra, 7
        // add, 8 sub (A minus B). Shifts move B by A, so 0x80000012 << 3 loses its top bit and
        // gives 0x90, and 3 - 0x80000012 wraps to 0x7FFFFFF1.
        assertAlu(0, a, b, 0x2, 0b0000);
        assertAlu(1, a, b, 0x80000013, 0b1000);
        assertAlu(2, a, b, 0x80000011, 0b1000);
        assertAlu(3, a, b, 0xFFFFFFFC, 0b1000);
        assertAlu(4, a, b, 0x00000090, 0b0000);
        assertAlu(5, a, b, 0x10000002, 0b0000);
        assertAlu(6, a, b, 0xF0000002, 0b1000);
        assertAlu(7, a, b, 0x80000015, 0b1000);
        assertAlu(8, a, b, 0x7FFFFFF1, 0b0000);
    }

    @Test
    public void aluAddAndSubSetCarryOverflowNegativeAndZero() {
        // 0x7FFFFFFF + 1 gives 0x80000000, negative with signed overflow (0b1001); 0xFFFFFFFF + 1
        // wraps to 0 with carry and zero (0b0110). For sub, 3 - 3 sets carry as well as zero while
        // 3 - 5 sets only negative, so carry is set when no borrow occurs.
        assertAlu(7, 0x7FFFFFFF, 1, 0x80000000, 0b1001);
        assertAlu(7, 0x80000003, 0xF0000200, 0x70000203, 0b0011);
        assertAlu(7, 0xFFFFFFFF, 1, 0, 0b0110);
        assertAlu(8, 3, 3, 0, 0b0110);
        assertAlu(8, 3, 5, -2, 0b1000);
        assertAlu(8, 0x80000000, 1, 0x7FFFFFFF, 0b0011);
    }

    @Test
    public void aluShiftsBByTheLowFiveBitsOfA() {
        // 33 is 0b100001; its low five bits are 1, so B of 1 shifted left by 1 gives 2.
        assertAlu(4, 33, 1, 2, 0b0000);
    }

    @Test
    public void aluCodeWithoutACaseGivesZero() {
        // A result of 0 still sets the zero flag (0b0100).
        assertAlu(9, 5, 3, 0, 0b0100);
    }

    @Test
    public void aluFlagsAreAnErrorWhenAnUnknownBitReachesTheOverflowCheck() {
        // A is all unknown bits, and the add with B of 1 must give an error value on ALUFlags
        // rather than a number.
        Map<String, Value> out = run("alu", "ALUControl", 7, "A", Value.createUnknown(BitWidth.create(32)), "B", 1);
        assertTrue(out.get("ALUFlags").toString(), out.get("ALUFlags").isErrorValue());
    }

    @Test
    public void aluControlDecodesEachLine() {
        assertControl(0, 0b000000, 0, "and");
        assertControl(0, 0b000010, 0, "xor");
        assertControl(0, 0b011000, 0, "or");
        assertControl(0, 0b000100, 0, "sub");
        assertControl(0, 0b001000, 0, "add");
        assertControl(0, 0b011110, 0, "not");
        assertControl(0, 0b011010, 0, "sll");
        // With funct 0b011010, sh selects the shift: 0 gives sll, 1 srl and 2 sra.
        assertControl(0, 0b011010, 1, "srl");
        assertControl(0, 0b011010, 2, "sra");
        // Funct 0b000110 matches none of the lines, so all stay 0.
        assertControl(0, 0b000110, 0, null);
    }

    @Test
    public void aluControlRules() {
        // For funct1 0b1010, funct0 picks sub or or.
        assertControl(0, 0b010101, 0, "sub");
        assertControl(0, 0b010100, 0, "or");
        // Bit 5 of funct is ignored.
        assertControl(0, 0b101000, 0, "add");
        // sh 0b11 raises no shift line.
        assertControl(0, 0b011010, 3, null);
        // Ops 1 and 2 request add whatever funct is, and op 3 requests nothing.
        assertControl(1, 0b000100, 0, "add");
        assertControl(2, 0b000100, 0, "add");
        assertControl(3, 0b000100, 0, null);
    }

    @Test
    public void aluEncoderGivesEachLinesCode() {
        // codes[i] is the expected code for LINES[i]; with no line high the encoder gives 15.
        int[] codes = {7, 8, 0, 1, 4, 5, 6, 2, 3};
        for (int i = 0; i < LINES.length; i++) {
            assertEquals(LINES[i], codes[i], encode(LINES[i]));
        }
        assertEquals(15, encode());
    }

    @Test
    public void aluEncoderLetsTheLastHighLineWin() {
        // not comes after add in LINES, and its code 3 wins over add's 7.
        assertEquals(3, encode("add", "not"));
    }

    @Test
    public void controlEncoderAndAluTogether() {
        // Funct 0b011010 with sh 2 decodes to sra; 0x80000000 shifted right arithmetically by 4
        // keeps its sign, giving 0xF8000000 and the negative flag.
        Map<String, Value> out = run("together", "Op", 0, "Funct", 0b011010, "sh", 2, "A", 4, "B", 0x80000000);
        assertEquals(0xF8000000, out.get("Result").toIntValue());
        assertEquals(0b1000, out.get("ALUFlags").toIntValue());
    }

    @Test
    public void aluMainPrintsTheOpcodeTableAndACarry() {
        // Expected output is each line's name with its code, then 1.
        assertEquals("sll 4\nsrl 5\nsra 6\nadd 7\nsub 8\nand 0\nor 1\nxor 2\nnot 3\n1\n",
            printed(() -> ALU.main(new String[0])));
    }

    @Test
    public void aluControlMainPrintsSll() {
        assertEquals("sll\n", printed(() -> ALUControl.main(new String[0])));
    }
}
