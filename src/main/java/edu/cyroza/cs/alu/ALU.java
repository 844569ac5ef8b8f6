/*
 * Simulates a 32-bit arithmetic logic unit as a Logisim component. propagate reads operands A and
 * B and a 4-bit operation code, then computes the result with Java int arithmetic or Logisim Value
 * bit operations. It drives a 32-bit result and a 4-bit flag word. The operation codes are the
 * static byte constants, which ALUEncoder also reads to build the code it sends. Add and subtract
 * also derive overflow and carry through the private helpers, while negative and zero are always
 * taken from the result.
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

class ALU extends InstanceFactory { 
    /**
     * Operation codes carried on the 4-bit control input: the logic ops take 0 to 3, the shifts 4
     * to 6, add 7 and sub 8, so each fits in four bits.
     */
    protected static final byte sll = 4;
    protected static final byte srl = 5;
    protected static final byte sra = 6;
    protected static final byte add = 7;
    protected static final byte sub = 8;
    protected static final byte and = 0;
    protected static final byte or = 1;
    protected static final byte xor = 2;
    protected static final byte not = 3;
    ALU(){
        super("ALU");
        // The box spans 60 by 60 units to the left of the anchor, so both outputs sit on its right
        // edge at x 0.
        setOffsetBounds(Bounds.create(-60, -30, 60, 60));
        // Port order fixes the indices used in propagate: 0 A, 1 B, 2 control, 3 flags, 4 result.
        Port[] ps = { 
            new Port(-60, -20, Port.INPUT, 32),
            new Port(-60, 20, Port.INPUT, 32),
            new Port(-30, 30, Port.INPUT, 4),
            new Port(0, -20, Port.OUTPUT, 4),
            new Port(0, 20, Port.OUTPUT, 32)
        };
        ps[0].setToolTip(StringUtil.constantGetter("A"));
        ps[1].setToolTip(StringUtil.constantGetter("B"));
        ps[2].setToolTip(StringUtil.constantGetter("ALUControl"));
        ps[3].setToolTip(StringUtil.constantGetter("ALUFlags"));
        ps[4].setToolTip(StringUtil.constantGetter("Result"));
        setPorts(ps);
    }

    public void propagate(InstanceState state){
        byte control = (byte) state.getPort(2).toIntValue();
        Value av = state.getPort(0);
        int a = av.toIntValue();
        Value bv = state.getPort(1);
        int b = bv.toIntValue();
        int result = 0;
        byte v = 0;
        byte c = 0;
        int neg = 0;
            switch(control){
                case sll:
                    // Shifts move B by the amount in A, and Java uses only the low five bits of
                    // the amount, so an A of 33 shifts by 1.
                    result = b << a;
                    break;
                case srl:
                    result = b >>> a;
                    break;
                case sra:
                    result = b >> a;
                    break;
                case add:
                    result = a + b;
                    v = (byte) overflow(av, bv);
                    c = (byte) carry(av, bv, 0);
                    break;
                case sub:
                    result = a - b;
                    v = (byte) overflow_sub(av, bv);
                    // Subtraction's carry is the carry out of A + ~B + 1, so C is 1 when no borrow
                    // occurs: 5 - 3 gives C 1, and 3 - 5 gives C 0.
                    c = (byte) carry(av, bv.not(), 1);
                    break;
                case and:
                    result = av.and(bv).toIntValue();
                    break;
                case or:
                    result = av.or(bv).toIntValue();
                    break;
                case xor:
                    result = av.xor(bv).toIntValue();
                    break;
                case not:
                    result = av.not().toIntValue();
                    break;
                // An unmatched code leaves result at 0, which then sets Z and clears N.
                default:
                break;
            }
            if (result < 0){
                neg = 1; 
            }
            else{
                neg = 0;
            }
            byte z = 0;
            if (result == 0){
                z = 1;
            }
            else{
                z = 0;
            }
            Value ALUres = Value.createKnown(av.getBitWidth(), result);
            Value ALUflags;
            // Any c or v other than 0 or 1 turns the whole flag word into an error value instead
            // of a packed number.
            if((c != 1 && c != 0) || (v != 1 && v != 0)){
                ALUflags = Value.createError(BitWidth.create(4));
                }
            else{
                // Packs N, Z, C and V from bit 3 down: adding 0x7FFFFFFF and 1 gives 0x80000000,
                // so N is 1, Z 0, C 0 and V 1, which gives flags 0b1001.
                ALUflags = Value.createKnown(BitWidth.create(4), neg << 3 | z << 2 | c << 1 | v);
                
            }
            // The flags are driven with a delay one unit longer than the result's.
            state.setPort(3, ALUflags, ALUres.getWidth() + 1);
            state.setPort(4, ALUres, ALUres.getWidth());
        
    }
    /**
     * Recomputes the sum, then returns 1 only when A and B share a sign bit (first is 0) and the
     * sum's sign bit differs from A's (last is 1).
     */
    private static int overflow(Value a, Value b){
        Value sum = Value.createKnown(a.getBitWidth(), a.toIntValue() + b.toIntValue());
        Value first = a.get(31).xor(b.get(31));
        Value last = a.get(31).xor(sum.get(31));
        return (first.not().and(last).toIntValue());
    }
    /**
     * Returns 1 only when A and B have different sign bits and the difference's sign bit differs
     * from A's, as in 0x80000000 minus 1.
     */
    private static int overflow_sub(Value a, Value b){
        Value difference = Value.createKnown(a.getBitWidth(), a.toIntValue() - b.toIntValue());
        Value first = a.get(31).xor(b.get(31));
        Value last = a.get(31).xor(difference.get(31));
        return (first.and(last).toIntValue());
    }
   /**
    * Returns bit i of word as 0 or 1; the unsigned shift keeps bit 31 from coming back as -1.
    */
   private static int biti(int word, int i) {
        return (word & (1 << i)) >>> i;
    }
    // Ripples the carry through all 32 bits and returns the carry out of the top bit
    private static int carry(Value avalue, Value bvalue, int carryInAdd) {
        int a = avalue.toIntValue();
        int b = bvalue.toIntValue();
        int cin = carryInAdd;
        // Each step takes the majority of a's bit, b's bit and the incoming carry, which is the
        // carry a full adder passes on to the next bit.
        for (int i = 0; i < 32; i++)
            cin = (biti(a, i) & biti(b, i)) | (biti(a, i) & cin)
                    | (biti(b, i) & cin);
        return cin;
    }

    public void paintInstance(InstancePainter painter){
        Bounds bounds = painter.getBounds();
        painter.drawRectangle(bounds, "ALU");
        painter.drawPorts();
    }
    /**
     * Prints the code table and then the carry out of 0x80000003 + 0xF0000200, which is 1 because
     * bit 31 is set in both operands and no lower bit produces a carry.
     */
    public static void main(String[] args){
        System.out.println("sll 4");
        System.out.println("srl 5");
        System.out.println("sra 6");
        System.out.println("add 7");
        System.out.println("sub 8");
        System.out.println("and 0");
        System.out.println("or 1");
        System.out.println("xor 2");
        System.out.println("not 3");
        System.out.println(carry(Value.createKnown(BitWidth.create(32), 0x80000003), Value.createKnown(BitWidth.create(32), 0xF0000200), 0));
        
    }
}
