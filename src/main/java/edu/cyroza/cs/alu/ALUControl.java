/*
 * Decodes an instruction's 2-bit Op, 6-bit Funct and 2-bit sh fields into nine one-bit operation
 * lines, one per ALU operation. propagate starts every line at 0, raises at most one of them, and
 * then drives all nine outputs. The outputs come in the same order as ALUEncoder's nine inputs. Op
 * 0 decodes Funct, Op 1 and Op 2 both pick add, and Op 3 leaves every line low. main replays the
 * shift-group decode for one fixed Funct.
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

class ALUControl extends InstanceFactory{
    ALUControl(){
        super("ALUControl");
        // A narrow box 20 wide and 120 high to the left of the anchor, with inputs on its left
        // edge at x -20 and outputs on its right edge at x 0.
        setOffsetBounds(Bounds.create(-20, -60, 20, 120));
        // Indices are 0 Op, 1 Funct and 2 sh, then outputs 3 to 11 as add, sub, and, or, sll, srl,
        // sra, xor and not.
        Port[] ps = { 
            new Port(-20, -30, Port.INPUT, 2),
            new Port(-20, 30, Port.INPUT, 6),
            new Port(-20, 50, Port.INPUT, 2),
            new Port(0, -50, Port.OUTPUT, 1),
            new Port(0, -40, Port.OUTPUT, 1),
            new Port(0, -30, Port.OUTPUT, 1),
            new Port(0, -20, Port.OUTPUT, 1),
            new Port(0, -10, Port.OUTPUT, 1),
            new Port(0, 0, Port.OUTPUT, 1),
            new Port(0, 10, Port.OUTPUT, 1),
            new Port(0, 20, Port.OUTPUT, 1),
            new Port(0, 30, Port.OUTPUT, 1),
        };
        ps[0].setToolTip(StringUtil.constantGetter("Op"));
        ps[1].setToolTip(StringUtil.constantGetter("Funct"));
        ps[2].setToolTip(StringUtil.constantGetter("sh"));
        ps[3].setToolTip(StringUtil.constantGetter("add"));
        ps[4].setToolTip(StringUtil.constantGetter("sub"));
        ps[5].setToolTip(StringUtil.constantGetter("and"));
        ps[6].setToolTip(StringUtil.constantGetter("or"));
        ps[7].setToolTip(StringUtil.constantGetter("sll"));
        ps[8].setToolTip(StringUtil.constantGetter("srl"));
        ps[9].setToolTip(StringUtil.constantGetter("sra"));
        ps[10].setToolTip(StringUtil.constantGetter("xor"));
        ps[11].setToolTip(StringUtil.constantGetter("not"));
        setPorts(ps);
    }
    public void propagate(InstanceState state){
        // Every line defaults to a known 0, so an instruction the switch does not decode drives
        // all nine outputs low.
        Value add = Value.createKnown(BitWidth.create(1), 0);
        Value sub = Value.createKnown(BitWidth.create(1), 0);
        Value and = Value.createKnown(BitWidth.create(1), 0);
        Value or = Value.createKnown(BitWidth.create(1), 0);
        Value not = Value.createKnown(BitWidth.create(1), 0);
        Value sll = Value.createKnown(BitWidth.create(1), 0);
        Value srl = Value.createKnown(BitWidth.create(1), 0);
        Value sra = Value.createKnown(BitWidth.create(1), 0);
        Value xor = Value.createKnown(BitWidth.create(1), 0);
        // Op, Funct and sh are at most six bits wide, so narrowing them to bytes never changes
        // their sign.
        byte op = (byte) state.getPort(0).toIntValue();
        byte fun = (byte) state.getPort(1).toIntValue();
        // funct0 is Funct bit 0 and funct1 is bits 4 to 1, with bit 5 dropped: for Funct 0b011010,
        // funct1 is 0b1101 and funct0 is 0.
        byte funct0 = (byte) (fun & 1);
        byte funct1 = (byte)((fun & 0b011110) >> 1);
        byte sh = (byte) state.getPort(2).toIntValue();
        // The cases are written as six-bit literals but compare as 0, 2 and 1, values a 2-bit Op
        // can hold; Op 3 matches none and leaves every line low.
        switch(op){
            case 0b000000:
                // Decode funct
                switch(funct1){
                    case 0b0000:
                        and = Value.createKnown(BitWidth.create(1), 1);
                        break;
                    case 0b0001:
                        xor = Value.createKnown(BitWidth.create(1), 1);
                        break;
                    case 0b1100:
                        or = Value.createKnown(BitWidth.create(1), 1);
                        break;
                    case 0b0010:
                        sub = Value.createKnown(BitWidth.create(1), 1);
                        break;
                    case 0b0100:
                        add = Value.createKnown(BitWidth.create(1), 1);
                        break;
                    case 0b1111:
                        not = Value.createKnown(BitWidth.create(1), 1);
                        break;
                    // This funct1 value is shared, so funct0 decides: Funct 0b010101 gives funct0
                    // 1 and selects sub, while Funct 0b010100 gives funct0 0 and selects or.
                    case 0b1010:
                        if (funct0 == 0b1){
                            sub = Value.createKnown(BitWidth.create(1), 1);
                        }
                        else{
                            or = Value.createKnown(BitWidth.create(1), 1);
                        }
                        break;
                    // The shift group is told apart by sh, with 0 for sll, 1 for srl and 2 for
                    // sra; sh 3 raises no line.
                    case 0b1101:
                        switch(sh){
                            case 0b00:
                                sll = Value.createKnown(BitWidth.create(1), 1);
                                break;
                            case 0b01:
                                srl = Value.createKnown(BitWidth.create(1), 1);
                                break;
                            case 0b10:
                                sra = Value.createKnown(BitWidth.create(1), 1);
                                break;
                        }
                    default:
                        break;
                }
                break;
            case 0b000010:
                add = Value.createKnown(BitWidth.create(1), 1);
                break;
            case 0b000001:
                add = Value.createKnown(BitWidth.create(1), 1);
                break;
        }
        // Each output is driven with a delay equal to its width, one unit.
        state.setPort(3, add, add.getWidth());
        state.setPort(4, sub, sub.getWidth());
        state.setPort(5, and, and.getWidth());
        state.setPort(6, or, or.getWidth());
        state.setPort(7, sll, sll.getWidth());
        state.setPort(8, srl, srl.getWidth());
        state.setPort(9, sra, sra.getWidth());
        state.setPort(10, xor, xor.getWidth());
        state.setPort(11, not, not.getWidth());
    }

    public void paintInstance(InstancePainter painter){
        Bounds bounds = painter.getBounds();
        painter.drawRectangle(bounds, "ALUControl");
        painter.drawPorts();
    }
    /**
     * Standalone check of the shift-group decode: Funct 0b011010 gives funct1 0b1101, and sh 0
     * then prints sll.
     */
    public static void main(String[] args){
        // test
        int fun1 = 0b011010;
        byte funct1 = (byte)((fun1 & 0b011110) >> 1);
        int sh = 0b00;
        switch(funct1){
            case 0b1101:
                switch(sh){
                    case 0b00:
                        System.out.println("sll");
                        break;
                    case 0b01:
                        System.out.println("srl");
                        break;
                    case 0b10:
                        System.out.println("sra");
                        break;
                }
            default:
                break;
        }
    }
}
