package cat.util;

// 具备目标处理能力
public interface Handlable {

  // 处理目标对象
  boolean handle(Object target) throws Exception;
}
