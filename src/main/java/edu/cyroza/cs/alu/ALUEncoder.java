/*
 * Turns nine one-bit operation lines into the 4-bit operation code that ALU's switch expects,
 * taking the codes from ALU's own constants. propagate reads each line and then tests them in a
 * fixed order. Each high line overwrites the code chosen before it, so the last high line in that
 * order decides the output.
 */
package edu.cyroza.cs.alu;

import com.cburch.logisim.data.BitWidth;
import com.cburch.logisim.data.Bounds;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.instance.InstanceFactory;
import com.cburch.logisim.instance.InstancePainter;
import com.cburch.logisim.instance.InstanceState;
import com.cburch.logisim.instance.Port;
import com.cburch.logisim.util.StringUtil;

class ALUEncoder extends InstanceFactory{
    ALUEncoder(){
        super("ALUEncoder");
        // The inputs sit at the same y offsets as ALUControl's outputs, and the single 4-bit
        // output is at the anchor.
        setOffsetBounds(Bounds.create(-20, -60, 20, 120));
        Port[] ps = { 
            new Port(-20, -50, Port.INPUT, 1),
            new Port(-20, -40, Port.INPUT, 1),
            new Port(-20, -30, Port.INPUT, 1),
            new Port(-20, -20, Port.INPUT, 1),
            new Port(-20, -10, Port.INPUT, 1),
            new Port(-20, 0, Port.INPUT, 1),
            new Port(-20, 10, Port.INPUT, 1),
            new Port(-20, 20, Port.INPUT, 1),
            new Port(-20, 30, Port.INPUT, 1),
            new Port(0, 0, Port.OUTPUT, 4),
        };
        ps[0].setToolTip(StringUtil.constantGetter("add"));
        ps[1].setToolTip(StringUtil.constantGetter("sub"));
        ps[2].setToolTip(StringUtil.constantGetter("and"));
        ps[3].setToolTip(StringUtil.constantGetter("or"));
        ps[4].setToolTip(StringUtil.constantGetter("sll"));
        ps[5].setToolTip(StringUtil.constantGetter("srl"));
        ps[6].setToolTip(StringUtil.constantGetter("sra"));
        ps[7].setToolTip(StringUtil.constantGetter("xor"));
        ps[8].setToolTip(StringUtil.constantGetter("not"));
        ps[9].setToolTip(StringUtil.constantGetter("ALUControl"));
        setPorts(ps);
    }
    public void propagate(InstanceState state){
        // A line counts as set only when it reads exactly 1.
        byte add = (byte) state.getPort(0).toIntValue();
        byte sub = (byte) state.getPort(1).toIntValue();
        byte and = (byte) state.getPort(2).toIntValue();
        byte or = (byte) state.getPort(3).toIntValue();
        byte sll = (byte) state.getPort(4).toIntValue();
        byte srl = (byte) state.getPort(5).toIntValue();
        byte sra = (byte) state.getPort(6).toIntValue();
        byte xorb = (byte) state.getPort(7).toIntValue();
        byte notb = (byte) state.getPort(8).toIntValue();
        // The value -1 marks that no line is set; ALU's switch has no case for it, so the ALU
        // takes its default path.
        int bus = -1;
        // Later tests win: with add and sub both high the code is sub (8), and a high not line
        // makes the code 3 whatever else is set.
        if(add == 1){
            bus = ALU.add;
        }
        if(sub == 1){
            bus = ALU.sub;
        }
        if(and == 1){
            bus = ALU.and;
        }
        if(or == 1){
            bus = ALU.or;
        }
        if(sll == 1){
            bus = ALU.sll;
        }
        if (srl == 1){
            bus = ALU.srl;
        }
        if (sra == 1){
            bus = ALU.sra;
        }
        if (xorb == 1){
            bus = ALU.xor;
        }
        if (notb == 1){
            bus = ALU.not;
        }
        Value result = Value.createKnown(BitWidth.create(4), bus);
        state.setPort(9, result, result.getWidth());  
    }
    public void paintInstance(InstancePainter painter){
        Bounds bounds = painter.getBounds();
        painter.drawRectangle(bounds, "ALUEncoder");
        painter.drawPorts();
    }
}
