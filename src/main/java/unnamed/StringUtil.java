/*
 * Holds a recursive helper that replaces every occurrence of a substring, searching from a given
 * start index.
 */
package unnamed;

public class StringUtil {


   public static String replaceFrom(String source, int startIndex, String target, String replacement) {
      /**
       * 从特定位置开始替换所有匹配的字符串
       * 入参：
       * source 源字符
       * startIndex 替换起始位置
       * target 目标替换值
       * replacement 要替换的字符组
       */
      int targetIndex = 0;
      //查询目标值的位置
      targetIndex = source.indexOf(target, startIndex);
      // This is also where the recursion ends: with no further match, the rest of source from
      // startIndex is returned, and text before the first startIndex never appears in the result.
      if (targetIndex == -1) {
         //如果目标值不存在则返回下标之后的值
         return source.substring(startIndex);
      } else {
         //如果存在则处理将起始值切出来，然后将源值切割递归执行，然后将指定位置替换成制定值
         //获取目标字符长度
         int len = target.length();
         /**
          * 定义一个字符创对象
          */
         StringBuffer destination = new StringBuffer();
         // Text before the match, then the replacement, then the rest processed from just past the
         // match. ("a-b-c", 0, "-", "+") gives "a" + "+" + ("b" + "+" + "c") = "a+b+c". Each match
         // adds one call level, and target must be non-empty so that the search position advances.
         destination.append(source.substring(startIndex, targetIndex)).append(replacement).append(replaceFrom(source, targetIndex + len, target, replacement));
         //追加值
         return destination.toString();
      }
   }
   
}
