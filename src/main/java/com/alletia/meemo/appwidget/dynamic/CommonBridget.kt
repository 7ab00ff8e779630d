/*
 * Gives Lua scripts run through LuaJ access to the app context, assets, logging, the shared script
 * globals and Java reflection. The reflective calls take a semicolon-separated type signature,
 * parse it into type names and resolve a public constructor or method with exactly those parameter
 * types. Each script argument is then converted to the declared parameter type before the call.
 * Resolved members are cached in maps held by the companion, so every instance shares them.
 * Failures in readAsset, importClass, newInstance and invoke are logged and returned as an empty
 * string, NIL or null rather than thrown.
 */
package com.alletia.meemo.appwidget.dynamic

import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.alletia.common.log.TLog
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * Common bridge utilities for Lua script execution.
 */
class CommonBridget(context: Context) {

    private val appContext: Context = context

    /**
     * Each read wraps the context again through CoerceJavaToLua; no LuaValue is kept.
     */
    val context: LuaValue
        get() = CoerceJavaToLua.coerce(appContext)

    /**
     * Set current Intent to Lua script globals.
     */
    fun setCurrentIntent(intent: Intent): LuaValue {
        TLog.d("CommonBridget", "setCurrentIntent with action: ${intent.action}")
        // Writes into the globals held by LuaScriptManager, so scripts using those globals see
        // this Intent until it is replaced.
        LuaScriptManager.globals.set("currentIntent", CoerceJavaToLua.coerce(intent))
        return LuaValue.NIL
    }

    /**
     * Read file content from assets directory.
     * @param fileName File path relative to assets
     * @return File content string, returns empty string if file not found or read failed
     */
    fun readAsset(fileName: String): String {
        TLog.d("CommonBridget", "readAsset with $fileName")
        return try {
            // use closes the reader and the asset stream even when readText throws.
            appContext.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            // Only IOException is caught, so a missing asset and an empty file both come back as
            // an empty string.
            TLog.e("CommonBridget", "Error reading asset: $fileName", e)
            ""
        }
    }

    /**
     * Log method, supports output of multiple objects
     */
    fun log(vararg messages: Any?) {
        // Null entries print as "null"; log("a", null, 3) writes "a\tnull\t3" at warn level under
        // the tag "Lua".
        val messageStr = messages.joinToString("\t") { it?.toString() ?: "null" }
        TLog.w("Lua", messageStr)
    }

    /**
     * Resolution order is the Kotlin object INSTANCE field, then the Companion field, then the
     * Class itself.
     */
    fun importClass(className: String): LuaValue {
        return try {
            val javaClass = Class.forName(className)
            try {
                // 尝试获取 Kotlin 的 INSTANCE 字段（对象类）
                val instanceField = javaClass.getField("INSTANCE")
                // get(null) reads the static field, so a Kotlin object yields its single instance
                // rather than its Class.
                val instance = instanceField.get(null)
                if (instance != null) return CoerceJavaToLua.coerce(instance)
            } catch (e: NoSuchFieldException) {
                // not a Kotlin object, try the companion next
            }
            try {
                val companionField = javaClass.getField("Companion")
                val companion = companionField.get(null)
                if (companion != null) return CoerceJavaToLua.coerce(companion)
            } catch (e: NoSuchFieldException) {
                // no companion, fall back to the class itself
            }
            // Reached when neither field exists or both hold null.
            CoerceJavaToLua.coerce(javaClass)
        } catch (e: ClassNotFoundException) {
            TLog.e("CommonBridget", "Class not found: $className", e)
            LuaValue.NIL
        } catch (t: Throwable) {
            // Catches everything else, such as errors raised while the class is loaded or
            // initialized.
            TLog.e("CommonBridget", "Error importing class: $className", t)
            LuaValue.NIL
        }
    }

    fun newInstance(className: String, typeSignature: String, vararg args: Any?): Any? {
        return try {
            val types = parseTypes(typeSignature)
            // The count check runs before any reflection, so the signature "int;String" with three
            // arguments fails at once and is logged.
            if (types.size != args.size) {
                throw IllegalArgumentException(
                    "newInstance arg size mismatch, types=${types.size}, args=${args.size}, class=$className"
                )
            }
            val constructor = findConstructor(className, typeSignature, types)
            val javaArgs = args.mapIndexed { index, arg ->
                val targetType = constructor.parameterTypes[index]
                coerceArg(arg, targetType)
            }
            // An exception thrown inside the constructor arrives wrapped and is caught below,
            // giving null.
            constructor.newInstance(*javaArgs.toTypedArray())
        } catch (t: Throwable) {
            TLog.e("CommonBridget", "newInstance failed, class=$className, types=$typeSignature", t)
            null
        }
    }

    fun invoke(target: Any?, methodName: String, typeSignature: String, vararg args: Any?): Any? {
        return try {
            val clazz = resolveClass(target)
            // A Class or String target means a static call with a null receiver; a String is
            // always read as a class name, never as the receiver.
            val instance = if (target is Class<*> || target is String) null else target
            val types = parseTypes(typeSignature)
            if (types.size != args.size) {
                throw IllegalArgumentException(
                    "invoke arg size mismatch, types=${types.size}, args=${args.size}, method=$methodName"
                )
            }
            val method = findMethod(clazz, methodName, typeSignature, types)
            val javaArgs = args.mapIndexed { index, arg ->
                coerceArg(arg, method.parameterTypes[index])
            }
            // Calling an instance method with a null receiver throws here, and the catch below
            // logs it and returns null.
            method.invoke(instance, *javaArgs.toTypedArray())
        } catch (t: Throwable) {
            TLog.e("CommonBridget", "invoke failed, method=$methodName, types=$typeSignature", t)
            null
        }
    }

    private fun resolveClass(target: Any?): Class<*> {
        return when (target) {
            is Class<*> -> target
            is String -> Class.forName(target)
            // Thrown to the catch in invoke, which logs it and returns null.
            null -> throw IllegalArgumentException("invoke target is null")
            else -> target.javaClass
        }
    }

    private fun parseTypes(typeSignature: String): List<String> {
        if (typeSignature.isBlank()) return emptyList()
        // "int; String ;" gives ["int", "String"], because empty segments and surrounding spaces
        // are dropped.
        return typeSignature.split(';')
            .mapNotNull { it.trim().takeIf { part -> part.isNotEmpty() } }
    }

    private fun findConstructor(className: String, typeSignature: String, paramTypes: List<String>): Constructor<*> {
        val key = buildKey(className, "<init>", typeSignature)
        return (constructorCache[key] ?: run {
            val clazz = Class.forName(className)
            val typeArray = paramTypes.map { typeForName(it) }.toTypedArray()
            // getConstructor matches only public constructors whose parameter types are exactly
            // these; no overload is chosen from the arguments.
            val ctor = clazz.getConstructor(*typeArray)
            ctor.isAccessible = true
            // putIfAbsent returns the entry another thread stored first, so callers racing on one
            // key end up with the same Constructor.
            constructorCache.putIfAbsent(key, ctor) ?: ctor
        }) as Constructor<*>
    }

    private fun findMethod(clazz: Class<*>, methodName: String, typeSignature: String, paramTypes: List<String>): Method {
        val key = buildKey(clazz.name, methodName, typeSignature)
        return (methodCache[key] ?: run {
            val typeArray = paramTypes.map { typeForName(it) }.toTypedArray()
            // getMethod searches public methods, inherited ones included, by exact parameter
            // types.
            val method = clazz.getMethod(methodName, *typeArray)
            method.isAccessible = true
            methodCache.putIfAbsent(key, method) ?: method
        }) as Method
    }

    /**
     * Names outside this list go to Class.forName, which needs a fully qualified binary name.
     */
    private fun typeForName(typeName: String): Class<*> {
        return when (typeName) {
            "int", "java.lang.Integer" -> Int::class.javaPrimitiveType!!
            "long", "java.lang.Long" -> Long::class.javaPrimitiveType!!
            "double", "java.lang.Double" -> Double::class.javaPrimitiveType!!
            "float", "java.lang.Float" -> Float::class.javaPrimitiveType!!
            "short", "java.lang.Short" -> Short::class.javaPrimitiveType!!
            "byte", "java.lang.Byte" -> Byte::class.javaPrimitiveType!!
            "boolean", "java.lang.Boolean" -> Boolean::class.javaPrimitiveType!!
            "char", "java.lang.Character" -> Char::class.javaPrimitiveType!!
            "String", "java.lang.String" -> String::class.java
            "CharSequence", "java.lang.CharSequence" -> CharSequence::class.java
            else -> Class.forName(typeName)
        }
    }

    private fun coerceArg(arg: Any?, targetType: Class<*>): Any? {
        if (arg == null) return null
        return when (targetType) {
            String::class.java, CharSequence::class.java -> arg.toString()
            Int::class.javaPrimitiveType -> {
                val colorStr = arg.toString()
                // A value containing '#' is read as a color string, e.g. "#FF0000" becomes the
                // ARGB int 0xFFFF0000.
                if (colorStr.contains("#")) {
                    Color.parseColor(colorStr)
                } else {
                    // Parsing through Double accepts Lua numbers printed with decimals: "3.9"
                    // becomes 3, and text that does not parse becomes 0.
                    arg.toString().toDoubleOrNull()?.toInt() ?: 0
                }
            }
            // Going through Double drops precision for magnitudes above 2^53.
            Long::class.javaPrimitiveType -> arg.toString().toDoubleOrNull()?.toLong() ?: 0L
            Double::class.javaPrimitiveType -> arg.toString().toDoubleOrNull() ?: 0.0
            Float::class.javaPrimitiveType -> arg.toString().toFloatOrNull() ?: 0f
            Short::class.javaPrimitiveType -> arg.toString().toDoubleOrNull()?.toInt()?.toShort() ?: 0
            Byte::class.javaPrimitiveType -> arg.toString().toDoubleOrNull()?.toInt()?.toByte() ?: 0
            // Only "true", in any letter case, gives true; every other text gives false.
            Boolean::class.javaPrimitiveType -> arg.toString().toBoolean()
            // An empty string becomes the NUL character.
            Char::class.javaPrimitiveType -> arg.toString().firstOrNull() ?: '\u0000'
            else -> arg
        }
    }

    companion object {
        /**
         * Values are stored as Any and cast back to Constructor or Method by the finders.
         */
        private val constructorCache = ConcurrentHashMap<String, Any>()
        private val methodCache = ConcurrentHashMap<String, Any>()

        private fun buildKey(className: String, methodName: String, typeSignature: String): String {
            // For example "android.content.Intent#<init>(java.lang.String)"; the raw signature is
            // used, so "int;String" and "int; String" are cached under separate keys.
            return "$className#$methodName($typeSignature)"
        }
    }
}
