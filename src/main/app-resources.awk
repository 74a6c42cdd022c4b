# Turns aapt's cn/xiaoneng/R.java into cn.xiaoneng.AppResources: the SDK's resource class, with each inner
# class under both spellings that the code uses (id and IdRes, string and StringRes, ...).
BEGIN {
  alias["id"] = "IdRes"; alias["string"] = "StringRes"; alias["layout"] = "LayoutRes"; alias["drawable"] = "DrawableRes";
  alias["color"] = "ColorRes"; alias["style"] = "StyleRes"; alias["raw"] = "RawRes"; alias["anim"] = "AnimRes";
  alias["array"] = "ArrayRes"; alias["dimen"] = "DimenRes"; alias["xml"] = "XmlRes"
}
/^public final class R / { sub(/class R /, "class AppResources "); print; next }
/^    public static final class [a-z]+ \{/ { name = $5; block = $0 "\n"; inner = 1; next }
inner && /^    \}/ {
  block = block $0; print block
  if (name in alias) { b = block; sub("class " name " ", "class " alias[name] " ", b); print b }
  inner = 0; next
}
inner { block = block $0 "\n"; next }
{ print }
