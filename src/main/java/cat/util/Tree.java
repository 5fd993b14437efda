/*
 * Stores objects in a tree addressed by separator-joined paths such as "a/b/c", with "/" as the
 * default separator. Each level is a Hashtable that maps a path segment to a two-slot array: slot
 * 0 holds the node's value and slot 1 holds its child table, which is created only when a deeper
 * path is set. Every public method forwards to a static recursive helper. The helper splits the
 * path at the first separator, looks up that segment in the current table and recurses into its
 * child table with the rest.
 */
package cat.util;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * <p>Description: 树结构实现，提供树型数据存取</p>
 */
public class Tree {
    private Map root=new Hashtable();
    private String sep="/";
    /**
     * A null value never creates nodes: it returns early where a level is missing, and on an
     * existing leaf it only clears slot 0, so the node still exists. Example: set("a/b", x) splits
     * at index 1 into "a" and "b", creates node "a" with a child table, then stores x in slot 0 of
     * node "b" inside it.
     */
    private static void set(Map map,String sep,String path,Object o){
        int pos=path.indexOf(sep);
        if(pos==-1){
            Object[] node=(Object[])map.get(path);
            if(node==null){
                if(o!=null){
                    node=new Object[2];
                    node[0]=o;
                    map.put(path, node);
                }
            }else node[0]=o;
        }else{
            String base=path.substring(0,pos);
            String subPath=path.substring(pos+sep.length());
            Object[] node=(Object[])map.get(base);
            if(node==null){
                if(o==null)return;
                node=new Object[2];
                node[1]=new Hashtable();
                map.put(base, node);
            }else{
                if(node[1]==null){
                    if(o==null)return;
                    node[1]=new Hashtable();
                }
            }
            set((Map)node[1],sep,subPath,o);
        }
    }
    /**
     * Returns null both when a segment on the path is missing and when the node exists with no
     * value.
     */
    private static Object get(Map map,String sep,String path){
        Object o=null;
        int pos=path.indexOf(sep);
        if(pos==-1){
            Object[] node=(Object[])map.get(path);
            if(node!=null){
                o=node[0];
            }
        }else{
            String base=path.substring(0,pos);
            String subPath=path.substring(pos+sep.length());
            Object[] node=(Object[])map.get(base);
            if(node!=null && node[1]!=null){
                o=get((Map)node[1],sep,subPath);
            }
        }
        return o;
    }
    /**
     * Drops the whole node for the last segment, child table included, so every path below it
     * disappears; a missing intermediate segment makes this a no-op.
     */
    private static void remove(Map map,String sep,String path){
        int pos=path.indexOf(sep);
        if(pos==-1){
            map.remove(path);
        }else{
            String base=path.substring(0,pos);
            String subPath=path.substring(pos+sep.length());
            Object[] node=(Object[])map.get(base);
            if(node!=null && node[1]!=null){
                remove((Map)node[1],sep,subPath);
            }
        }
    }
    /**
     * True only if the node exists and its child table is non-empty; a table left empty by
     * removals counts as no children.
     */
    private static boolean hasChildren(Map map,String sep,String path){
        boolean result=true;
        int pos=path.indexOf(sep);
        if(pos==-1){
            Object[] node=(Object[])map.get(path);
            if(node==null || node[1]==null || ((Map)node[1]).isEmpty()){
                result=false;
            }
        }else{
            String base=path.substring(0,pos);
            String subPath=path.substring(pos+sep.length());
            Object[] node=(Object[])map.get(base);
            if(node==null || node[1]==null){
                result=false;
            }else result=hasChildren((Map)node[1],sep,subPath);
        }
        return result;
    }
    /**
     * A node exists even when its value slot is null, e.g. an intermediate segment or a leaf
     * cleared by set with null.
     */
    private static boolean exists(Map map,String sep,String path){
        boolean result=false;
        int pos=path.indexOf(sep);
        if(pos==-1){
            Object[] node=(Object[])map.get(path);
            if(node!=null){
                result=true;
            }
        }else{
            String base=path.substring(0,pos);
            String subPath=path.substring(pos+sep.length());
            Object[] node=(Object[])map.get(base);
            if(node!=null && node[1]!=null){
                result=exists((Map)node[1],sep,subPath);
            }
        }
        return result;
    }
    /**
     * Returns the child table's live key set, so later changes to the tree show through it, or
     * null when the node or its child table is missing.
     */
    private static Set childrenNames(Map map,String sep,String path){
        Set set=null;
        int pos=path.indexOf(sep);
        if(pos==-1){
            Object[] node=(Object[])map.get(path);
            if(node!=null && node[1]!=null)set=((Map)node[1]).keySet();
        }else{
            String base=path.substring(0,pos);
            String subPath=path.substring(pos+sep.length());
            Object[] node=(Object[])map.get(base);
            if(node!=null && node[1]!=null){
                set=childrenNames((Map)node[1],sep,subPath);
            }
        }
        return set;
    }
    public Tree() {
    }
    public Tree(String sep) {
        setSeparator(sep);
    }
    /**
     * An empty separator is rejected because indexOf would return 0 and the recursion would never
     * shorten the path. Changing it later does not re-split stored segments.
     */
    public void setSeparator(String sep){
        if(sep==null)throw new NullPointerException();
        if(sep.length()==0)throw new IllegalArgumentException();
        this.sep=sep;
    }
    public String getSeparator(){
        return sep;
    }
    public void set(String path,Object o){
        set(root,sep,path,o);
    }
    public Object get(String path){
        return get(root,sep,path);
    }
    public void remove(String path){
        remove(root,sep,path);
    }
    public boolean hasChildren(String path){
        return hasChildren(root,sep,path);
    }
    public boolean exists(String path){
        return exists(root,sep,path);
    }
    public Set childrenNames(String path){
        return childrenNames(root,sep,path);
    }
}
