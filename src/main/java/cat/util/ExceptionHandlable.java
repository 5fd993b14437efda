package cat.util;

// 具备异常对象处理能力
public interface ExceptionHandlable {

  // 处理指定来源对象产生的异常
  void onException(Object source, Throwable error);
}
