/*
 * Stores the resume result, flags label, and re-enters ObjectsUtil.execute with itself.
 */
package unnamed;

public final class ResumeState extends k3 {
    public ArityFunction state;
	public Object result;
    public int label;
    
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label, leaving its low bits intact.
        this.label |= Integer.MIN_VALUE;
        return ObjectsUtil.execute(null, null, this);
    }
    
    public ResumeState(j3 completion) {
        super(completion);
    }
}
