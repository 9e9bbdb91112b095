package auth.admin;

/**
 * A terminal group as the admin store returns it; subassemblies lists its members.
 */
public class UTDtuGroup {
    public String gid;
    public String parentGid;
    public String dtuDigSig;
    public int objectInfo;
    public int type;
    public String[] subassemblies;

    public UTDtuGroup(String gid, String parentGid, String dtuDigSig,
                      int objectInfo, int type, String[] subassemblies) {
        this.gid = gid;
        this.parentGid = parentGid;
        this.dtuDigSig = dtuDigSig;
        this.objectInfo = objectInfo;
        this.type = type;
        this.subassemblies = subassemblies;
    }
}
