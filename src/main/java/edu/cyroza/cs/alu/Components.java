/*
 * Registers the three components as a Logisim library. Each tool adds new instances of ALU,
 * ALUEncoder or ALUControl, and the library lists them under a fixed display name.
 */
package edu.cyroza.cs.alu;

import com.cburch.logisim.tools.AddTool;
import com.cburch.logisim.tools.Library;

import java.util.Arrays;
import java.util.List;

public class Components extends Library { 
    private List<AddTool> tools = Arrays.asList(
        new AddTool(new ALU()),
        new AddTool(new ALUEncoder()),
        new AddTool(new ALUControl())
    );

    public String getDisplayName() {
        return "CS2630 ALU Components"; 
    }
    public List<AddTool> getTools() {
        return tools;
    }
}
