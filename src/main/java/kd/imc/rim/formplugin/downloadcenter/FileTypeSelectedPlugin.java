package kd.imc.rim.formplugin.downloadcenter;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择要下载的税局源文件类型
 */
public class FileTypeSelectedPlugin extends AbstractFormPlugin {
}
