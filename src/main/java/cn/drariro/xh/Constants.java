package cn.drariro.xh;

/**
 * 应用常量
 */
public interface Constants {
}
